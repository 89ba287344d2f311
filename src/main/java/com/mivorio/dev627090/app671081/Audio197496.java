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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control buttons and the adapter's row-click and
 * context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateTrackContextMenu with a row position.
 */
public class Audio197496 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Background colour of the music controls bar, stored by onToolbarSwatchReady only when it
	 * reports a colour other than -1.
	 */
	private int toolbarColor;
	
	/**
	 * Static, so every instance of this activity shares the one helper; isParentReachable asks it
	 * with the key "material".
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	
	/**
	 * Vertical scroll offset of the track-info dialog's ScrollView; reset to 0 whenever new info
	 * is shown, saved in onSaveInstanceState while the dialog is open, and reapplied by
	 * onPrepareDialog after layout.
	 */
	int				trackInfoScrollY;
	/**
	 * These strings are what dialog 2 displays; onPrepareDialog hides the heading, divider and
	 * text of any section whose string is null or empty, and the title falls back to a fixed "no
	 * title" string.
	 */
	String			trackInfoTitle;
	String			trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast;
	String			trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up; non-null means a fetch is
	 * running, and it is saved as a parcelable so a recreated activity knows a request was in
	 * progress.
	 */
	AudioItem		gettingTrackInfoItem;
	/**
	 * Inflated in onCreateDialog for dialog 2 and reused by onPrepareDialog and
	 * onSaveInstanceState; null until that dialog has been created once.
	 */
	private View			trackInfoView;
	/**
	 * True from the moment dialog 2 is shown until its click or cancel listener clears it; it
	 * gates both the dialog refill and the saving of its scroll offset.
	 */
	boolean					showingTrackInfo;
	/**
	 * The running info fetch; held so the progress dialog's cancel and onDestroy can cancel it,
	 * and cleared by every completion path.
	 */
	TrackInfoTask			trackInfoTask;
	/**
	 * URI of the last live stream whose metadata came back null or empty, compared by isNewHtml so
	 * that stream is not fetched again; volatile makes a write visible to any thread that reads
	 * it.
	 */
	volatile String			lastBadHtml;
	/**
	 * True when the track resource arrays need the playlist manager to load or expand them; it
	 * decides between loading and direct building in onCreate and gates the reload in onRestart
	 * and the save in onStop.
	 */
	private boolean				playlistExpandable;
	/**
	 * When true, the next service connection or refreshList starts track 0 and clears it, so a
	 * pending start happens once.
	 */
	private boolean				refreshPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list this screen shows; it can be replaced by the service's matching instance on connect
	 * or by the manager's result on load or expand, so other code should read the field rather
	 * than keep a copy.
	 */
	private Playlist playlist;
	/**
	 * View fields are looked up lazily by id and can be null; onStop clears seekBar and
	 * trackTitleView so the next start looks them up again.
	 */
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView timeCurrentView, timeTotalView;
	private TextView trackTitleView;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and restored across recreation and compared with the no_track string.
	 */
	private String statusText;
	/**
	 * Taken from the binder on connect; null before the first connection and after onDestroy,
	 * though onServiceDisconnected leaves it set.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true only while connected; serviceBindRequested is true from the bindService
	 * call until onStop, which keeps onStart from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheLoader cacheHelper;
	private Toast toast = null;
	/**
	 * String resource id of the app label, -1 until onCreate reads it; used for the fallback share
	 * text.
	 */
	int appNameId = -1;
	private static boolean defaultFlag = true;
	/**
	 * A ringtone request that is waiting for a permission answer: the request code 1, 2 or 3 and
	 * the playlist row, both -1 when nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * activeColor tints the playback buttons and time labels and marks an enabled shuffle or
	 * repeat mode, inactiveColor marks a disabled one; both are recomputed by applyThemeColors.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * These flags gate the matching context menu entries and their handlers, and shareMenuEnabled
	 * decides whether the toolbar keeps the share action.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Visibility the next blink tick applies to the current-time label.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
	 * applies it once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * The refresh item while the menu holds it, else null; showRefreshProgress swaps its action
	 * view for a spinner.
	 */
	private MenuItem refreshMenuItem;
	// Cache items
	private CacheSyncTask cacheSyncTask;
	/**
	 * Set by cacheConnection once the cache service is connected; download, delete and progress
	 * actions call it directly when non-null and otherwise send an intent to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Display rotation read in onCreate, or -1 when no display was returned.
	 */
	private int rotation = -1;
	
	/**
	 * Receives the playback service bound in onStart or playTrack and reconciles playlists on
	 * connect, so the screen and the service agree before the controls are refreshed.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			// The binder carries the service through its serviceReference, so the service instance
			// is read from it rather than from the component name.
			ServiceBinder serviceBinder = ((ServiceBinder) binder);
			audioService = ((AudioService) serviceBinder.serviceReference.get());
			serviceBound = true;
			// Refreshes the seek bar, times and buttons straight away so the screen reflects a
			// track that was already playing before this activity connected.
			updateSeekBar();
			// A service paused on this playlist makes the time label blink from the moment the
			// activity reconnects.
			if(isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlinking();
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list or an empty one adopts this playlist with autoplay off,
				// so connecting alone does not start playback here.
				if(servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else
				if(playlist.matches(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)Audio197496.this.recyclerView.getAdapter();
					if(adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// A pending refresh that completed before the service connected is finished here
				// by starting the first track.
				if(refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}
			// Mode indicators are redrawn after the service is known, because the fallback in
			// getShuffleMode and getRepeatMode can read from it.
			refreshModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag is cleared; audioService still points at the old instance until
			// onDestroy.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			ServiceBinder serviceBinder = ((ServiceBinder) binder);
			cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;
			// Points the cache service at this screen's own cache file as soon as it connects,
			// before any download or progress call uses it.
			cacheService.selectCache("Audio197496_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			cacheHelper = null;
		}
	};
	
	// Toggles the current time label while playback is paused
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick flips the label: with blinkVisible false it hides the label and sets the
			// flag, and the next tick shows it again, giving an on-off cycle at the timer's rate.
			if(timeCurrentView != null)
			{
				if(blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Polls the service position once a second while it plays, reposting itself only while
	 * isPlaying is true, so it stops by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService != null && seekBar != null)
			{
				int position = audioService.getPosition();
				// The service reports -1 when there is no position yet, which shows as "0:00".
				if(position != -1)
				{
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.format(position));
				} else
				{
					seekBar.setProgress(position);
					setTimeCurrent("0:00");
				}
				if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};
	
	/**
	 * Fills the track-info fields for dialog 2 from the playlist item and, for a live stream, from
	 * the metadata its fetch returned.
	 */
	private void applyTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String newline = System.getProperty("line.separator");
		// TrackMetadata.empty() is compared by reference, so only that exact object, or null,
		// counts as having no metadata.
		if(metadata != null && metadata != TrackMetadata.empty())
		{
			// With a song title the dialog title becomes the item title, a blank line, then the
			// song title; for example "Radio", then a blank line, then "Song".
			if(metadata.getSongTitle().length() > 0)
				trackInfoTitle = (new StringBuilder(String.valueOf(item.title))).append(newline)
						.append(newline)
						.append(metadata.getSongTitle())
						.toString();
			else
				trackInfoTitle = item.title;
			// Builds the stream status block one line each: online or offline, current and unique
			// listeners, peak listeners, maximum listeners and bitrate, each formatted through its
			// string resource.
			trackInfoShoutcast = (new StringBuilder(String.valueOf(metadata.online != 0 ? 
					getString(R.string.metadata_status_online) : 
					getString(R.string.metadata_status_offline)))).append(newline).append(getString(R.string.metadata_current_listeners,
                new Object[] {
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)
                })).append(newline).append(getString(R.string.metadata_peak_listeners,
                new Object[] {
                    Integer.valueOf(metadata.peakListeners)
                })).append(newline).append(getString(R.string.metadata_max_listeners,
                new Object[] {
                    Integer.valueOf(metadata.maxListeners)
                })).append(newline).append(getString(R.string.metadata_bitrate,
                new Object[] {
                    Integer.valueOf(metadata.bitrate)
                })).toString();
		} else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked on this path, so those sections are hidden in
		// the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Builds the share text for one item, wrapped in the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if(item == null)
		{
			text = "";
		} else
		{
			text = item.title;
			// An item without a title is described by its URI alone, or by an empty string when
			// that is also missing.
			if(text == null || text.length() <= 0)
			{
				text = "";
				if(item.uri != null && item.uri.length() > 0)
					text = item.uri;
			} else
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist;
				boolean hasAlbum;
				boolean hasYear;
				if(artist != null && artist.length() > 0)
					hasArtist = true;
				else
					hasArtist = false;
				if(album != null && album.length() > 0)
					hasAlbum = true;
				else
					hasAlbum = false;
				if(year != null && year.length() > 0)
					hasYear = true;
				else
					hasYear = false;
				// Only non-empty parts go in parentheses, joined by ", ": title "Song", artist
				// "A", no album, year "1999" gives "Song (A, 1999)", and album "B" alone gives
				// "Song (B)".
				if(hasArtist || hasAlbum || hasYear)
				{
					text = (new StringBuilder(String.valueOf(text))).append(" (").toString();
					if(hasArtist)
					{
						text = (new StringBuilder(String.valueOf(text))).append(artist).toString();
						if(hasAlbum)
							text = (new StringBuilder(String.valueOf(text))).append(", ")
									.append(album)
									.toString();
						if(hasYear)
							text = (new StringBuilder(String.valueOf(text))).append(", ")
									.append(year)
									.toString();
					} else
					if(hasAlbum)
					{
						text = (new StringBuilder(String.valueOf(text))).append(album).toString();
						if(hasYear)
							text = (new StringBuilder(String.valueOf(text))).append(", ")
									.append(year)
									.toString();
					} else
					if(hasYear)
						text = (new StringBuilder(String.valueOf(text))).append(year).toString();
					text = (new StringBuilder(String.valueOf(text))).append(")").toString();
				}
				// Items that should share their URI get it appended after a space, for example
				// "Song (A) " followed by the URI.
				if(item.shouldShareUri())
				{
					if(text.length() > 0)
						text = (new StringBuilder(String.valueOf(text))).append(" ").toString();
					text = (new StringBuilder(String.valueOf(text))).append(item.uri).toString();
				}
			}
		}
		return getString(R.string.listening_to,
                new Object[] {
                    text
                });
	}
	
	/**
	 * Second step of setting a ringtone, notification or alarm sound. requestCode 1, 2 and 3
	 * select types 1, 2 and 4, which are RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and
	 * TYPE_ALARM. position is the playlist row. Both are kept in fields because the permission
	 * answer arrives in a later callback.
	 */
	private void requestRingtonePermission(final int requestCode, final int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;
		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		int permPreCheck = ContextCompat.checkSelfPermission(this, permission);
		// With the permission already granted the ringtone is set at once and the pending request
		// is cleared.
		if (permPreCheck != PackageManager.PERMISSION_GRANTED) {
			boolean shouldShowRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
			// When the system says a rationale should be shown, the user is asked first; the
			// system request only follows a positive answer.
			if (shouldShowRequest) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// The permission request reuses pendingRequestCode so
								// onRequestPermissionsResult can map it back to a ringtone type.
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingPosition = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										String[] permissions = new String[]{
												"android.permission.WRITE_EXTERNAL_STORAGE"
										};
										ActivityCompat.requestPermissions(
												Audio197496.this,
												permissions,
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingPosition = -1;
							}
						}
				);
			} else {
				// The system request carries requestCode itself, so onRequestPermissionsResult can
				// tell ringtone, notification and alarm apart.
				String[] permissions = new String[]{
						"android.permission.WRITE_EXTERNAL_STORAGE"
				};
				ActivityCompat.requestPermissions(
						this,
						permissions,
						requestCode);
			}
		} else {
			switch(requestCode)
			{
				default:
					break;
				case 1:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Records the pending request and asks whether to open the system write-settings screen; the
	 * answer comes back to onActivityResult with request code 50, which continues to
	 * requestRingtonePermission when writing is now allowed.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								// The package URI names this application, so the settings screen
								// opens on its own write-settings toggle.
								intent.setData(Uri.parse("package:com.mivorio.dev627090.app671081"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				}
		);
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist; durationMillis is the
	 * maximum age passed as an extra, and the result comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, the latter starting an expand.
	 */
	private void loadPlaylist(long durationMillis)
	{
		Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197496.PlaylistManager.action.LOAD", null, this, Audio197496_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197496_playlist.json");
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", durationMillis);
		startService(intent);
	}
	
	/**
	 * Completion path of a metadata fetch: clears the running-fetch state, then posts to the
	 * handler so dialog 3 is removed and dialog 2 shown on the main thread with fresh fields and
	 * the scroll reset to the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if(handler != null)
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					applyTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
	}
	
	/**
	 * The SEQUENTIAL and default cases reset the drawable and use the inactive tint; SHUFFLE keeps
	 * the current drawable and uses the active tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies a shuffle mode to the activity's playlist and the service's playlist, redraws the
	 * indicator, stores the mode under PLAYLIST_MODE and shows an optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		Playlist servicePlaylist = null;
		SharedPreferences sharedPrefs;
		SharedPreferences.Editor sharedPrefsEditor;
		 if(playlist != null)
		 {
			 playlist.shuffleMode = shuffleMode;
			 // Switching to SHUFFLE reorders the activity's list immediately.
			 if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				 playlist.shuffle();
			 }
		 }
		if(audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if(servicePlaylist != null)
		{
			// The service list is shuffled separately only when the activity has no list or the
			// two orders differ, so a list already shuffled above is not reordered a second time.
			boolean rerandomize = (playlist == null || !servicePlaylist.hasSameOrder(playlist));
			servicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && rerandomize)
				servicePlaylist.shuffle();
		}
		updateShuffleIndicator(shuffleMode);
		sharedPrefs = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
		if(sharedPrefs != null) {
			sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode called right after reads the new
				// value.
				sharedPrefsEditor.commit();
			}
		}
		if(message != null && message.length() > 0)
            showToast(message);
    }
	
	/**
	 * OFF and unknown modes show the plain repeat icon with the inactive tint, ONE_TRACK the
	 * repeat-one icon with the active tint, and ALL_TRACKS the plain icon with the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Same order as setShuffleMode: service, then playlist, then indicator, then the REPEAT_MODE
	 * preference that getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);
		if(playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);

		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
        if(sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString("REPEAT_MODE", repeatMode.name());
				sharedPrefsEditor.commit();
			}
		}
        if(message != null && message.length() > 0)
            showToast(message);
    }
	
	/**
	 * The same click listener is passed to two builder calls and the cancel listener once, so each
	 * caller's listener tells the outcomes apart by its which argument and clears the pending
	 * request for anything but BUTTON_POSITIVE.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.c.a(this)
				.b(message)
				.a(onClickListener)
				.b(onClickListener)
				.a(onCancelListener)
				.b()
				.show();
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when playing is true and the
	 * service holds this playlist, so a service playing another list leaves the play button
	 * showing here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingThisPlaylist();
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
		{
			if(showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when the cache service is connected, the URI is non-empty and a file exists at the
	 * path the cache service gives for it.
	 */
	private boolean isCachedOnDisk(String uri)
	{
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * False for a null URI or for the live stream whose last metadata fetch failed, which makes
	 * onPrepareDialog skip the fetch and show the item's own info.
	 */
	private boolean isNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Hands newPlaylist to the service while keeping its playback position: the current index and
	 * playback state are copied from the service's list before the swap.
	 */
	private void syncPlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.ensureLoaded();
				// When the service already holds the activity's current list, no index is carried
				// over and only the playback state is copied.
				if(!servicePlaylist.equals(playlist))
				{
					// A service list that does not match the new one belongs to other content, so
					// nothing is handed over.
					if(!servicePlaylist.matches(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// The service list's own index is used when it points at the item the service
					// is playing; otherwise that item is searched in newPlaylist first as an
					// object and then by URI, for example a playing item found at row 4 of the new
					// list gives index 4.
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else
						{
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is reused so a quick series of messages replaces the text rather than queueing.
	 */
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means take the text colour of the toolbar theme; the inactive colour is then
	 * derived from the same theme and the active colour, and stays equal to the active colour when
	 * the theme attribute is absent.
	 */
	private void applyThemeColors(int color)
	{
		if(color == -1)
		{
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(themeResId != 0)
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
		} else
		{
			activeColor = color;
		}
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(themeResId != 0)
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
		ImageView playView = (ImageView)findViewById(R.id.play);
		if(playView != null)
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if(pauseView != null)
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if(titleView != null)
			titleView.setTextColor(activeColor);
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if(currentView != null)
			currentView.setTextColor(activeColor);
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if(prevView != null)
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if(nextView != null)
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		// Shuffle and repeat indicators get the inactive tint here; refreshModeIndicators later
		// sets the active tint for an enabled mode.
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleView != null)
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatView != null)
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if(totalView != null)
			totalView.setTextColor(activeColor);
	}

	/**
	 * position is a playlist row. External storage must be mounted, live streams are refused, and
	 * TYPE_RINGTONE, the phone ringtone, is refused on devices without telephony.
	 */
	private void setAsRingtone(int position, int ringtoneType)
	{
		if("mounted".equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem item;
				if(playlist.isValidIndex(position))
					item = playlist.getItem(position);
				else
					item = null;
				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else
					{
						// SetRingtoneService does the work from the item, the playlist folder and
						// the RingtoneManager type; its result comes back as a RINGTONE_SET or
						// ERROR broadcast to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeTotal(String text)
	{
		if(timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if(timeTotalView != null)
			timeTotalView.setText(text);
	}

	/**
	 * Starts the track at index in the service: the activity's list becomes the service's list and
	 * a play intent carries the index, so the service plays from this screen's order.
	 */
	private void playTrack(int index)
	{
		if(playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// Nothing is sent when the adapter has no item at that index or the service is not
		// connected yet; the index was still stored in the playlist.
		if((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the title view makes updateSeekBar fetch the now-playing text from the
			// service again on its next run.
			trackTitleView = null;
			if(!serviceBound)
			{
				serviceBindRequested = true;
				// Binding with the play intent reconnects if onStop unbound the service.
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else
			{
				updateSeekBar();
			}
		}
	}

	private void setTimeCurrent(String text)
	{
		if(timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if(timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * Only the three RingtoneManager types used by this screen are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String typeName;
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
	 * afterwards; the empty playlist built here carries the id, current modes and owner class and
	 * is handed over through setCurrentPlaylist before the service starts.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197496.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio197496_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio197496/playlist_671081_627090_197496";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio197496_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID", R.array.Audio197496_track_files);
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio197496_track_titles);
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio197496_track_descriptions);
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio197496_track_types);
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197496_playlist.json");
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The refresh spinner stays until a PLAYLIST_EXPANDED broadcast, an ERROR broadcast with
		// ERROR_EXPANDING, or onStop hides it.
		showRefreshProgress();
	}

	private void setTrackTitle(String text)
	{
		// statusText is updated even when the view is not found, so the text survives until a
		// later lookup or a save.
		statusText = text;
		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Creates the adapter on first use and otherwise hands it the current playlist, then scrolls
	 * to the row saved by savePlaylistState under listIndex, 0 when none was saved.
	 */
	private void refreshList()
	{
		if(recyclerView != null)
		{
			if(recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio197496));
			} else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if(adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if(preferences != null)
			{
				int listIndex = preferences.getInt("listIndex", 0);
				if(layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			if(refreshPending && playlist != null && audioService != null)
			{
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				// Reads as stopped, or paused on a different list: a service paused on this same
				// playlist is not restarted from track 0.
				if(audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
					playTrack(0);
				refreshPending = false;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE with OFF as default, so the fallbacks below are used only when no
	 * preferences object is returned; an unknown stored name makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
		if(sharedPrefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if(repeatMode == null)
		{
			if(playlist != null)
				repeatMode = playlist.repeatMode;
			else if(audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for PLAYLIST_MODE with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
		if(sharedPrefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if(shuffleMode == null)
		{
			if(playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if(audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Saves the first completely visible row, or 0 when none is, with the playback state and
	 * current index, in this activity's own preferences; onPause and the refresh action call it.
	 */
	private void savePlaylistState()
	{
		if(layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisible == -1)
				firstVisible = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if(playlist != null)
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
	 * True when the service's list matches this screen's list, whatever the service's playback
	 * state; most playback controls and broadcasts check it first.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 there is no runtime write-settings permission, so writing counts as
		// allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager is treated as having telephony.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before onCreateOptionsMenu has found the refresh item the request is remembered and applied
	 * there.
	 */
	private void showRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Stops the blink and leaves the label visible; both are skipped until the time view has been
	 * looked up.
	 */
	private void stopBlinking()
	{
		if(blinkTask != null && timeCurrentView != null)
		{
			blinkTask.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void hideRefreshProgress()
	{
		if(refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, null);
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar on every call, because onStop clears the field; the bar is enabled
	 * only when the service holds this playlist.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if(audioService.hasTrack())
				{
					// The seek bar's range is the track duration, so progress values are positions
					// in the units the service reports.
					seekBar.setMax(audioService.getDuration());
					if(trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					} else
					{
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int duration = audioService.getDuration();
					if(duration != -1)
						setTimeTotal(TimeFormatter.format(duration));
					else
						setTimeTotal("0:00");
					// A playing track restarts the once-a-second progress poll.
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only user drags act; a drag always updates the time label but seeks only
						// when the service is playing this list.
						if(fromUser && audioService != null)
						{
							if(isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setTimeCurrent(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private void resetProgress()
	{
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		setTimeCurrent("0:00");
	}

	/**
	 * The playlist is set as the manager's current playlist before the SAVE intent is sent,
	 * because the manager saves that playlist to the JSON file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197496.PlaylistManager.action.SAVE", null, this, Audio197496_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197496_playlist.json");
		Audio197496_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking()
	{
		if(blinkTask != null)
			blinkTask.start();
	}

	private void refreshModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if(position >= 0)
			playTrack(position);
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Each entry carries the row as its item id and the action as its group id, which
		// onContextItemSelected reads back; group 6 opens track info, 1 to 3 set a ringtone,
		// notification or alarm sound and 4 shares.
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The phone ringtone entry is shown only on devices with telephony.
			if(ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if(notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if(alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if(shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

    @Override
	protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Whether a parent is reachable is decided by the shared helper for the "material" key.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code of the write settings screen
		if(requestCode == 50)
		{
			if (canWriteSettings()) {
				// The flow continues only when a ringtone request was recorded before leaving for
				// the settings screen.
				if (pendingRequestCode != -1 && pendingPosition != -1)
					requestRingtonePermission(pendingRequestCode, pendingPosition);
			} else {

				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			int viewId = view.getId();
			// Play hands the activity's list to the service and plays from the playlist's current
			// index, or 0 without a playlist; PLAYER_TYPE is always 0 here.
			if(viewId == R.id.play)
			{
				int playerIndex;
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playerIndex = 0;
					if(playlist != null)
						playerIndex = playlist.getCurrentIndex();
					intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", playerIndex);
					intent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if(viewId == R.id.pause)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(viewId == R.id.stop)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(viewId == R.id.prev)
			{
				// Prev and next control the service when it plays this list; otherwise they only
				// move the playlist cursor and redraw the rows so the new selection shows.
				if(isPlayingThisPlaylist())
				{
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
				}
				else if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(viewId == R.id.next)
			{
				if(isPlayingThisPlaylist())
				{
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
				}
				else if(playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else
			if(viewId == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE using the stored mode and shows a toast
				// naming the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				String message;
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(shuffleMode, message);
			} else
			if(viewId == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each step showing a
				// toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode)
				{
				default:
					break;
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id is the playlist row set when the menu was built; -1 means the item came from
		// elsewhere and goes to the superclass.
		int selectedRow = menuItem.getItemId();

		boolean selectionHandled;
		if(selectedRow != -1)
		{
			int groupId = menuItem.getGroupId();
			AudioItem audioItem = null;
			switch(groupId)
			{
			default:
				return super.onContextItemSelected(menuItem);
			case 1:
				// Ringtone-type actions first need write-settings access and then the storage
				// permission; requestWriteSettingsPermission leads back through onActivityResult
				// to the same permission step.
				if(ringtoneEnabled)
				{
					if (canWriteSettings()) {
						requestRingtonePermission(1, selectedRow);
					} else {
						requestWriteSettingsPermission(1, selectedRow);
					}
				}
				break;
			case 2:
				if(notificationEnabled)
				{
					if (canWriteSettings()) {
						requestRingtonePermission(2, selectedRow);
					} else {
						requestWriteSettingsPermission(2, selectedRow);
					}
				}
				break;
			case 3:
				if(alarmEnabled)
				{
					if (canWriteSettings()) {
						requestRingtonePermission(3, selectedRow);
					} else {
						requestWriteSettingsPermission(3, selectedRow);
					}
				}
				break;
			case 6:
				// Track info starts by showing progress dialog 3, whose onPrepareDialog launches
				// the fetch for gettingTrackInfoItem.
				if(playlist != null) {
					audioItem = playlist.getItem(selectedRow);
					if(audioItem != null) {
						boolean liveStream = audioItem.type.isLiveStream();
						gettingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 4:
				if(shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem shareItem = playlist.getItem(selectedRow);
						if (shareItem != null)
						{
							// Shares the row's description text as plain text through a system
							// send intent, with the app name as a fallback.
							String shareText = buildNowPlayingText(shareItem);
							if(shareText.length() == 0)
							{
								String appName = AppStrings.getAppName(this, appNameId);
								shareText = getString(R.string.listening_to, appName);
							}
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", shareText);
						} else
						{
							Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
					}
					if(shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			// Groups 11 and 12 download a non-live, downloadable item, with autoplay on for 11 and
			// off for 12, either through the connected cache service or through a DOWNLOAD intent
			// to AudioCacheService.
			case 11:
				if(playlist != null) {
					AudioItem item = playlist.getItem(selectedRow);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item.uri, false, true);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 12:
				if(playlist != null) {
					AudioItem item = playlist.getItem(selectedRow);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item.uri, false, false);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				if(playlist != null && cacheService != null) {
					audioItem = playlist.getItem(selectedRow);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 15:
				playTrack(selectedRow);
				break;
			case 14:
				playTrack(selectedRow);
				break;
			// Pause and stop, groups 16 and 17, act only when the row is the current track of the
			// list the service holds.
			case 16:
				boolean isCurrentIndex;
				if(audioService != null && playlist != null) {
					boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
					if (isSamePlaylist
							&& playlist.isCurrentIndex(selectedRow))
						isCurrentIndex = true;
					else
						isCurrentIndex = false;
					if (isCurrentIndex) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17:
				if(audioService != null && playlist != null) {
					boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
					if (isSamePlaylist && playlist.isCurrentIndex(selectedRow))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			// Rewind resets a row: the current track seeks the service to 0 and clears its cached
			// progress, any other row only has its cached progress reset when the cache service is
			// connected, and rows are redrawn when something changed.
			case 18:
				if(audioService != null && playlist != null) {
					boolean changed = false;
					boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
					boolean isCurrentTrack;
					if (isSamePlaylist && playlist.isCurrentIndex(selectedRow))
						isCurrentTrack = true;
					else
						isCurrentTrack = false;
					if (isCurrentTrack) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(selectedRow), 0);
						}
						changed = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(selectedRow), 0);
							changed = true;
						}
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				if(playlist != null) {
					AudioItem item = playlist.getItem(selectedRow);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(item.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			// Every group except the default case, which returns early, reports the selection as
			// handled.
			selectionHandled = true;
		} else
		{
			selectionHandled = super.onContextItemSelected(menuItem);
		}
		return selectionHandled;
	}

	/**
	 * Order matters: views are wired before the playlist is chosen, because refreshList needs the
	 * RecyclerView and layout manager, and colours are applied last once the controls are
	 * inflated.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio197496_activity_title);
		// The music controls are inflated into a ViewStub; the stub is hidden when nothing was
		// inflated.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if(musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			// onToolbarSwatchReady finds it by R.id.music_controls.
			musicControls.setInflatedId(View.NO_ID);
			View inflatedHeader = musicControls.inflate();
			if(inflatedHeader == null)
				musicControls.setVisibility(View.GONE);
		}
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		ImageView repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// A fixed size lets the RecyclerView skip relayout of itself when rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(appNameId == -1)
			appNameId = AppStrings.getLabelId(this);
        boolean pendingListen;
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress or an open info dialog makes the playlist load use a max age of
			// 0 instead of one day.
			pendingListen = gettingTrackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
		{
			pendingListen = false;
		}

        refreshPending = false;
			// When the manager is already loading or expanding, its broadcast will deliver the
			// playlist, so no second request is made here.
			if(!Audio197496_PlaylistManager.isLoadingOrExpanding(this))
			{
				// Bypass the playlist manager and loader if the list is not expandable
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio197496_track_types, R.array.Audio197496_track_files);
				if(playlistExpandable)
				{
					needRefreshAction = true; // Always show the Refresh button if list is expandable
					loadPlaylist(!showingTrackInfo && !pendingListen ? DateUtils.DAY_IN_MILLIS : 0L);
				} else
				{
					// A list that is not expandable is built directly from the track resource
					// arrays with the stored modes and shown at once, with no manager round trip.
					Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
					expander.playlistId = "Audio197496/playlist_671081_627090_197496";
					expander.addTracks(this, R.array.Audio197496_track_files, R.array.Audio197496_track_titles,
							R.array.Audio197496_track_descriptions, R.array.Audio197496_track_types);
					expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
					expander.shuffleMode = getShuffleMode();
					expander.repeatMode = getRepeatMode();
					expander.ownerClassName = getClass().getName();
					playlist = expander.build();
					refreshList();
				}
			}
			else // playlist already exists, don't need to find or load it
			{
				// On recreation the expandable flag was restored from the saved state, so it is
				// recomputed only on a fresh start.
				if(savedInstanceState == null)
				{
					needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio197496_track_types, R.array.Audio197496_track_files);
				}
				if(Audio197496_PlaylistManager.isExpanding(this))
					showRefreshProgress();
			}
			// With STREAM_MUSIC the hardware volume keys adjust playback volume.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			// Loads a content ad into its layout slot.
			LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
			AdManager.loadContentAd(this, adLayout);

			WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			if(display != null) {
				rotation = display.getRotation();
			}

			applyThemeColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
		default:
			dialog = super.onCreateDialog(id);
			break;
		case 2:
			// The view is inflated here and kept in trackInfoView, since onPrepareDialog refills
			// it each time dialog 2 opens and onSaveInstanceState reads its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.c.a(this)
					.a()
					.a(trackInfoView)
					.a(new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.a(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.b();
			break;
		case 3:
            ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog stops the running fetch and removes dialog 3, so the
            // next request creates it again and onPrepareDialog runs once more.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    if(trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
			break;
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is pinned as an always-visible action with its icon when sharing is
		// enabled, and removed from the menu otherwise.
		if(shareMenuEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if(shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction is set, and a progress request
		// deferred by showRefreshProgress is applied now that the item exists.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
				showRefreshProgress();
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A fetch still running is cancelled so its callback does not show dialogs for a destroyed
		// activity.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		switch(menuItem.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before expanding so refreshList can restore it when
				// the expanded list arrives.
				savePlaylistState();
				expandPlaylist();
				handled = true;
				break;
			case R.id.share:
				String nowPlayingText = "";
				// Without a playing track the text comes from the playlist's current item;
				// otherwise from the service's now-playing text, ignoring the no_track
				// placeholder, with the item's URI appended when it should be shared.
				if (audioService == null || !audioService.hasTrack()) {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
					}
				} else {
					String trackTitle = audioService.getNowPlayingText();
					boolean validTitle = false;
					if (trackTitle != null) {
						if (trackTitle.length() > 0) {
							boolean isNoTrack = trackTitle.equals(getString(R.string.no_track));
							if (!isNoTrack)
								validTitle = true;
						}
					}
					if (validTitle) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						boolean isRemoteItem = audioItem.shouldShareUri();
						if (isRemoteItem) {
							boolean hasText = nowPlayingText.length() > 0;
							if (hasText)
								nowPlayingText = (new StringBuilder(String.valueOf(nowPlayingText))).append(" ").toString();
							nowPlayingText = (new StringBuilder(String.valueOf(nowPlayingText))).append(audioItem.uri).toString();
						}
					}
				}
				// When nothing could be described, the text falls back to listening_to with the
				// app name.
				if (nowPlayingText.length() == 0) {
					String appName = AppStrings.getAppName(this, appNameId);
					nowPlayingText = getString(R.string.listening_to,
							new Object[]{appName});
				}
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// The shuffle entries leave handled false, so the event also reaches
			// super.onOptionsItemSelected.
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
		return handled || super.onOptionsItemSelected(menuItem);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving on pause keeps the scroll row and current track in preferences for the next
		// refreshList.
		savePlaylistState();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is refilled on every show from the trackInfo fields, so it reflects the latest
		// fetch and a restored state after recreation.
		if(id == 2)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleTextView != null)
				{
					if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistDivider = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if(artistDivider != null)
						artistDivider.setVisibility(View.VISIBLE);
					if(artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if(artistDivider != null)
						artistDivider.setVisibility(View.GONE);
					if(artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumDivider = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if(albumDivider != null)
						albumDivider.setVisibility(View.VISIBLE);
					if(albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if(albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if(albumDivider != null)
						albumDivider.setVisibility(View.GONE);
					if(albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearDivider = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if(yearDivider != null)
						yearDivider.setVisibility(View.VISIBLE);
					if(yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if(yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if(yearDivider != null)
						yearDivider.setVisibility(View.GONE);
					if(yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastDivider != null)
						shoutcastDivider.setVisibility(View.VISIBLE);
					if(shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastDivider != null)
						shoutcastDivider.setVisibility(View.GONE);
					if(shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionDivider != null)
						descriptionDivider.setVisibility(View.VISIBLE);
					if(descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// The scroll is posted so it runs after the ScrollView has laid out
							// the new text; scrolling earlier would be clamped to the old content
							// height.
							scrollView.post(new Runnable(){
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else
				{
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if(descriptionDivider != null)
						descriptionDivider.setVisibility(View.GONE);
					if(descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else
		if(id == 3)
		{
			// Dialog 3 starts the fetch for gettingTrackInfoItem each time it is prepared; with no
			// item, after a recreation without a running fetch, the dialog is only removed.
			final AudioItem audioItem = gettingTrackInfoItem;
			if(audioItem != null)
			{
				// Live streams use MetadataFetchTask unless the same URI failed last time, in
				// which case the dialog opens with the item's own info and no stream block.
				if(audioItem.type.isLiveStream())
				{
					if(this.isNewHtml(audioItem.uri))
					{
						this.gettingTrackInfoItem = audioItem;
						MetadataFetchTask.LoadCallback callback = new MetadataFetchTask.LoadCallback()
						{
							@Override
							public void onError(String streamUri, int errorCode)
							{
							}

							@Override
							public void onLoaded(TrackMetadata metadata)
							{
								// A null or empty result records the URI as failed before the info
								// is shown, so the next request for that stream skips the network.
								if(metadata == null || metadata == TrackMetadata.empty())
									lastBadHtml = audioItem.uri;
								showTrackInfo(audioItem, metadata);
							}
						};
						MetadataFetchTask liveStreamTask = new MetadataFetchTask(callback);
						trackInfoTask = liveStreamTask;
						liveStreamTask.execute(new String[]{audioItem.uri});
					} else
					{
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				} else
				{
					gettingTrackInfoItem = audioItem;
					TrackInfoListener callback = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo trackInfo)
						{
							// A null TrackInfo yields empty strings, so the title falls back to
							// the item title and the other sections are hidden.
							final String title = trackInfo != null ? trackInfo.title : "";
							final String artist = trackInfo != null ? trackInfo.artist : "";
							final String album = trackInfo != null ? trackInfo.album : "";
							final String year = trackInfo != null ? trackInfo.year : "";
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if(handler != null)
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(3);
										trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
						}
					};
					// Assets are read from the playlist's folder when it has one: folder "audio"
					// and URI "a.mp3" open "audio/a.mp3", otherwise just "a.mp3".
					if(audioItem.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try
						{
							String assetName = audioItem.uri;
							String folderName = playlist != null ? playlist.folder : null;
							String assetPath = folderName != null && !"".equals(folderName) ? folderName + "/" + assetName : assetName;
							AssetFileDescriptor assetFile = getAssets().openFd(assetPath);
							assetTask.execute(new AssetFileDescriptor[]{assetFile});
						} catch(IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if(handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(3);
										applyTrackInfo(audioItem, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						// Other items are read from their URI by RemoteTrackInfoTask with the same
						// callback.
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{
								audioItem.uri
						});
					}
				}
			} else
			if(handler != null)
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);
					}
				});
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored modes; an unknown repeat mode checks
		// the "off" entry.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		int repeatModeItemId;

		if(shuffleModeItem != null)
		{
			SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
			if(shuffleModeSubMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleItemId;
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					shuffleItemId = R.id.shuffle_mode_off;
				else
					shuffleItemId = R.id.shuffle_mode_on;
				shuffleModeItem = shuffleModeSubMenu.findItem(shuffleItemId);
				if(shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if(repeatModeItem != null)
		{
			SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
			if(repeatModeSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode)
				{
				default:
					repeatModeItemId = R.id.repeat_mode_off;
					break;
				case OFF:
					repeatModeItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatModeItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeItemId = R.id.repeat_mode_all;
					break;
				}
				repeatModeItem = repeatModeSubMenu.findItem(repeatModeItemId);
				if(repeatModeItem != null)
				{
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// An empty result, from an interrupted request, counts as a denial. The row comes from
		// pendingPosition, and the pending request is cleared whatever the outcome.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}
	
	@Override
	protected void onRestart()
	{
		// AdManager.refresh also runs only for expandable lists.
		super.onRestart();
		// Only expandable lists reload. An EXPANDED status is expanded again, and a SAVED one is
		// loaded with a max age of one day.
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus loaderStatus = Audio197496_PlaylistManager.readStatus(this);
			if(loaderStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(loaderStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining this instance; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The keys here must match the ones onCreate reads back, including "LastBad7Html".
		super.onSaveInstanceState(outState);
		if(gettingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read from the live view only while it is showing;
		// otherwise the last stored value is saved.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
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
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type preference is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBindRequested stops a second bind until onStop resets it.
		if(!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			// The START intent binds SoundboardService; the AudioService instance comes from its
			// binder in serviceConnection.
			Intent startIntent = new Intent("com.mivorio.dev627090.app671081.audio.action.START", null, this, SoundboardService.class);
			startIntent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);

			bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field, so a receiver is never registered twice.
		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev627090.app671081.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if(setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev627090.app671081.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		if(playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.Audio197496.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev627090.app671081.Audio197496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev627090.app671081.Audio197496.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev627090.app671081.Audio197496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev627090.app671081.Audio197496.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
		// Refreshes the controls at once; a service connected earlier updates them now, and a new
		// binding updates them again on connect.
		updateSeekBar();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved unless the manager is already saving or expanding, which would
		// save its own result.
		if(playlistExpandable && Audio197496_PlaylistManager.isSavingOrExpanding(this) != true)
			savePlaylist();
		// The cache sync task is cancelled so its loop stops at the next isCancelled check and
		// onPostExecute skips the redraw.
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A connected or pending binding is unbound. Both flags are reset so the next onStart binds
		// again.
		if(serviceBound || serviceBindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if(audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The blink timer restarts when the service reconnects on the next start.
		if(blinkTask != null)
			blinkTask.stop();
		if(timeCurrentView != null)
			timeCurrentView.setVisibility(View.VISIBLE);
		// Clearing these makes the next start look them up again, and the null title view makes
		// updateSeekBar reload the now-playing text.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}
	
	@Override
	protected void onToolbarSwatchReady(int color, int actionBarColor)
	{
		// -1 means no swatch colour was found; the controls keep their background and
		// applyThemeColors derives colours from the theme instead.
		if(color != -1)
		{
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(actionBarColor);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!"com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.mivorio.dev627090.app671081.SetRingtoneService.ERROR".equals(action);
		}
	}

	// Playlist Manager Receiver

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the playlist manager's results and swaps the manager's playlist into the screen
		 * and, when it held the old list, into the service.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean isPlayingThisPlaylist = true;
			if("com.mivorio.dev627090.app671081.Audio197496.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the swap: the service holds this screen's list when it has no
				// list or a matching one; a null service counts as not holding it.
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
					isPlayingThisPlaylist = false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pendingPlaylist = Audio197496_PlaylistManager.getCurrentPlaylist();
				if(pendingPlaylist != null)
				{
					playlist = pendingPlaylist;
					// The stored modes override those in the loaded file, so the user's last
					// choice wins.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylist runs before the adapter is refreshed so the new list carries
					// the service's current index and playback state.
					syncPlaylist(playlist);
					refreshList();
					refreshModeIndicators();
					savePlaylist();
					if(isPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// A service paused on this list restarts the blinking time label, which onStop
					// had stopped.
					if(audioService != null && isPlayingThisPlaylist())
					{
						if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							startBlinking();
					}
				}
			} else if ("com.mivorio.dev627090.app671081.Audio197496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A missing or too old saved playlist is rebuilt by expanding the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev627090.app671081.Audio197496.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as the load path but without saving, since the expand request asked the
				// manager to save, and the refresh spinner is hidden afterwards.
				boolean playlistOwnedByService = true;
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
					playlistOwnedByService = false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pendingPlaylist = Audio197496_PlaylistManager.getCurrentPlaylist();
				if(pendingPlaylist != null)
				{
					playlist = pendingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					refreshModeIndicators();
					if(playlistOwnedByService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev627090.app671081.Audio197496.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				;
			} else if ("com.mivorio.dev627090.app671081.Audio197496.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS");
				if(status != null)
				{
					// The status extra holds an enum name; only ERROR_EXPANDING changes the
					// screen, by hiding the refresh spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus)
					{
					default:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			return;
		}
	}

	// Audio Service Receiver

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String stateName, nowPlayingText, errorMessage;
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this playlist, so a service playing
			// another list leaves this screen's controls alone.
			if(isPlayingThisPlaylist()) {
				if ("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED".equals(action)) {
					stateName = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.STATE");
					intent.getIntExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
					switch (playbackState) {
						// Preparing shows the new title from the service and the pause button,
						// stops any blink and resets the position to "0:00".
						case Preparing:
							if (audioService != null) {
								nowPlayingText = audioService.getNowPlayingText();
								setTrackTitle(nowPlayingText);
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeCurrent("0:00");
							break;

						// Stopped resets progress, shows play and blanks the title unless it
						// already shows the no_track text.
						case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;

						// Playing refreshes the seek bar, which also restarts the progress poll.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;

						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;

						default:
							break;
					}
					// Rows are redrawn after every state change so the adapter can show the new
					// playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The broadcast position drives both the bar and the label, with 0 when
						// the extra is missing.
						int progressPosition = intent.getIntExtra("com.mivorio.dev627090.app671081.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progressPosition);
						setTimeCurrent(TimeFormatter.format(progressPosition));
					}
				} else if ("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					nowPlayingText = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track string; while the service is stopped and
					// the title is not already no_track, incoming text is replaced by an empty
					// title.
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						if (audioService != null
								&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					} else {
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED".equals(action)) {
					;
				} else if ("com.mivorio.dev627090.app671081.broadcast.ERROR".equals(action)) {
					// Errors are shown in the title line in place of the track text.
					errorMessage = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Cache Sync Task

	final class CacheSyncTask extends AsyncTask
	{
        Audio197496 activity;

		/**
		 * Reconciles cache records with the files on disk and with what the service plays, and
		 * returns whether any record changed; the loops stop early once the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			int size;
			boolean found = false;
			if(activity.playlist != null && activity.cacheService != null)
			{
				boolean cleanupEnabled = CacheSettings.isCachingEnabled();
				boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
				if(activity.audioService != null)
				{
					boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// With a different list in the service, AudioItem.empty() is the comparison
					// item and isSamePlaylist is false, so every PLAYING or STREAMING record below
					// is set to STOPPED.
					AudioItem audioItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					size = activity.playlist.size();
					for(int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem playlistItem = activity.playlist.getItem(i);
						if(playlistItem != null)
						{
							String itemUri = playlistItem.uri;
							boolean isCurrentItem = playlistItem.isSameAs(audioItem);
							if(activity.cacheService.hasItem(itemUri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(itemUri);
								// A record marked downloaded is cleared unless caching is enabled
								// and the file exists; for example caching enabled with the file
								// missing clears the flag and sets found.
								if(cacheItem.downloaded && !(cleanupEnabled && activity.isCachedOnDisk(itemUri)))
								{
									activity.cacheService.setDownloaded(itemUri, false);
									found = true;
								}
								CacheItem.CacheState itemState = cacheItem.state;
								// With auto-download enabled a QUEUED record is downloaded, but
								// only for downloadable items that are not live streams.
								if(downloadQueued && itemState == CacheItem.CacheState.QUEUED)
								{
									if(playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
										activity.cacheService.download(playlistItem.uri, false, false);
								} else
								if((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrentItem))
								{
									activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
									found = true;
								}
							}
							// The service's current item gets STREAMING or PLAYING while it plays,
							// and PAUSED when paused.
							if(isSamePlaylist && isCurrentItem)
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
										found = true;
									} else
									{
										activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
										found = true;
									}
								} else
								if(activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
									found = true;
								}
						}
					}
				} else
				{
					// Without a service only the downloaded flags are checked, using the same rule
					// as above.
					int itemCount = activity.playlist.size();
					for(int j = 0; j < itemCount && !isCancelled(); j++)
					{
						AudioItem playlistItem = activity.playlist.getItem(j);
						if(playlistItem != null)
						{
							String itemUri = playlistItem.uri;
							if(activity.cacheService.hasItem(itemUri) && activity.cacheService.getItem(itemUri).downloaded
									&& !(cleanupEnabled && activity.isCachedOnDisk(itemUri)))
							{
								activity.cacheService.setDownloaded(itemUri, false);
								found = true;
							}
						}
					}
				}
			}
			return new Boolean(found);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean found = (Boolean)result;
			// The rows are redrawn only when the task was not cancelled and some record changed.
			if(!isCancelled() && found && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
