/*
 * Shows a playlist of audio tracks with a player bar (play, pause, previous, next, shuffle,
 * repeat, seek bar) and drives playback through a bound AudioService, keeping the activity's
 * `playlist` and the service's playlist in step. On create, the playlist comes from one of two
 * places. If it is expandable, the Audio197519_PlaylistManager service loads or expands it and
 * answers through PlaylistManagerReceiver broadcasts. Otherwise it is built directly from resource
 * arrays. onStart binds the service and registers three receivers, and onStop undoes both, so
 * service and broadcast handling only run between those calls. Shuffle and repeat modes are kept
 * in SharedPreferences and applied to each playlist that arrives. Context menu entries set a track
 * as ringtone, notification or alarm sound after write-settings and storage permission steps,
 * share it, show its info in a dialog, or manage its cached download.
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
import java.util.concurrent.TimeUnit;

public class Audio197519 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable asks it
	 * about the "material" key.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	private static boolean enabled = true;

	/**
	 * Reads the string array resource on each call; nothing is cached here.
	 */
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * -1 means the label id has not been looked up yet; onCreate resolves it once through
	 * AppStrings.getLabelId, and both share paths pass it to AppStrings.getAppName for the
	 * fallback text.
	 */
	int appNameId = -1;

	/**
	 * Together with pendingTrackIndex, holds a ringtone request (REQUEST_SET_RINGTONE,
	 * REQUEST_SET_NOTIFICATION_SOUND or REQUEST_SET_ALARM_SOUND) while a permission dialog or the
	 * write-settings screen is open. -1 means nothing is pending, and each way the permission flow
	 * can end resets both fields to -1.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; saved in
	 * instance state and compared against the no_track string by AudioServiceReceiver to decide
	 * whether to blank the title.
	 */
	private String statusText;
	/**
	 * Reloaded from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private int toolbarColor;

	/**
	 * Set in audioConnection.onServiceConnected and cleared in onDestroy; binding is asynchronous,
	 * so every use in this class checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * Set and cleared by cacheConnection; audioCacheService is only usable while it is connected,
	 * and CacheRefreshTask and the cache menu actions check it for null.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private Audio197519.PlaylistManagerReceiver playlistManagerReceiver;

	// whether share action is configured to show always
	private boolean showShareAction = true;

	/**
	 * Both tints start as this translucent white and are replaced by applyColors;
	 * updateShuffleIcon and updateRepeatIcon pick between them to show whether a mode is on.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * The visibility the next blink tick applies to the current-time text; each tick flips it, so
	 * consecutive ticks alternate between shown and hidden.
	 */
	private boolean blinkVisible = false;

	/**
	 * True while the track info dialog (id 2) is open; it is saved across recreation so the dialog
	 * content is rebuilt, and the dialog's own listeners set it back to false.
	 */
	boolean showingTrackInfo;

	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;

	/**
	 * Compared with a track uri in isNewHtml; restored from instance state in onCreate and saved
	 * in onSaveInstanceState.
	 */
	volatile String lastHtml;

	/**
	 * These strings are the content of the track info dialog. showTrackInfo fills them,
	 * onPrepareDialog reads them into the views, and onSaveInstanceState and onCreate carry them
	 * across recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Vertical scroll offset of the track info dialog; read from its scroll view when state is
	 * saved and reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int scrollY;

	private View trackInfoView;

	/**
	 * Item whose info the progress dialog (id 3) is fetching; non-null while a fetch is running.
	 * It is saved as a Parcelable so a recreated activity can start the fetch again.
	 */
	AudioItem pendingTrackItem;

	/**
	 * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it; showTrackInfo clears it when the result arrives.
	 */
	TrackInfoTask infoTask;

	/**
	 * Whether the track list must go through the playlist manager instead of being built straight
	 * from resources; computed in onCreate and saved in instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests playback of track 0 once both the list and the service are ready; refreshList and
	 * onServiceConnected consume it and reset it to false.
	 */
	private boolean refreshPending;
	private boolean retainingConfig;
	/**
	 * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item when this is
	 * false.
	 */
	private boolean needRefresh;
	/**
	 * Records a showProgress call made before the refresh menu item existed, so
	 * onCreateOptionsMenu can show the spinner once the item is created.
	 */
	private boolean progressStarted;

	private Audio197519.CacheRefreshTask cacheRefreshTask;

	/**
	 * The activity's own copy of the track list. onServiceConnected may replace it with the
	 * service's instance, after which both sides share one object.
	 */
	private Playlist playlist;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;

	private AudioCacheLoader cacheHelper;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Cached on first lookup by onCreate or updatePlayPauseButtons; only one of the two is visible
	 * at a time.
	 */
	private ImageButton playButton, pauseButton;

	/**
	 * Created on the thread that constructs the activity, which is the main thread, so runnables
	 * posted from background callbacks touch views there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate; -1 until then or when no display is returned.
	 */
	private int rotation = -1;

	// toggles the current time text on and off
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		// Tick body run by the BlinkTimer while playback is paused; startTimeBlink and
		// stopTimeBlink start and stop it, and nothing happens before the current-time view has
		// been looked up.
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	// updates the seek bar every second while playing
	private Runnable progressUpdater = new Runnable()
	{
		// Redraws the seek bar and current time from the service position, then reposts itself
		// after 1000 ms only while the service reports playing, so the loop ends by itself after a
		// pause or stop; bindSeekBar starts it.
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// -1 means the service has no position yet; the bar gets that value as-is and
					// the text falls back to 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Asks for a permission with a message. The click listener is the only handler for the button
	 * choices, through its switch on `which`, and the cancel listener covers dismissal; both
	 * callers pass listeners that clear the pending request on anything but the positive button.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.c.a(this).b(message).a(onClickListener).b(onClickListener)
				.a(onCancelListener).b().show();
	}

	/**
	 * Builds the share text for one item: the title, then a parenthesised list of whichever of
	 * artist, album and year are non-empty, joined by ", ". For example, title "Song", artist
	 * "Ann", no album and year "1999" gives "Song (Ann, 1999)". When shouldShareUri is true, the
	 * uri is appended after a space. An item with no title uses its uri alone, and a null item
	 * gives an empty description. The result is always passed through the listening_to format
	 * string.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String trackDesc = "";
		if (audioItem != null)
		{
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				boolean useArtist = false;
				String trackArtist = audioItem.artist;
				if (trackArtist != null && trackArtist.length() > 0)
					useArtist = true;

				boolean useAlbum = false;
				String trackAlbum = audioItem.album;
				if (trackAlbum != null && trackAlbum.length() > 0)
					useAlbum = true;

				boolean useYear = false;
				String trackYear = audioItem.year;
				if (trackYear != null && trackYear.length() > 0)
					useYear = true;

				// Parentheses are added only if at least one detail exists, so a title with no
				// artist, album or year stays bare instead of getting "()".
				if (useArtist || useAlbum || useYear)
				{
					trackDesc = trackTitle + " (";
					if (useArtist)
					{
						trackDesc += trackArtist;
						if (useAlbum)
							trackDesc += ", " + trackAlbum;
						if (useYear)
							trackDesc += ", " + trackYear;
					}
					else if (useAlbum)
					{
						trackDesc += trackAlbum;
						if (useYear)
							trackDesc += ", " + trackYear;
					}
					else if (useYear)
						trackDesc += trackYear;
					trackDesc += ")";
				}
				else
					trackDesc = trackTitle;

				// there's a short URL
				if (audioItem.shouldShareUri())
				{
					// The space separator is added only when something already precedes the uri.
					if (trackDesc.length() > 0)
						trackDesc += " ";
					trackDesc += audioItem.uri;
				}
			}
			else
			{
				// Without a title the uri stands in for the whole description, and the
				// shouldShareUri branch is skipped.
				trackTitle = audioItem.uri;
				if (trackTitle != null && trackTitle.length() > 0)
					trackDesc = audioItem.uri;
			}
		}

		// An empty trackDesc is still formatted into listening_to, so the returned string is not
		// empty even when the item had nothing to show.
		return getString(R.string.listening_to, trackDesc);
	}

	/**
	 * Codes 1 to 3 serve both as runtime permission request codes and as selectors in
	 * ensureStoragePermission and onRequestPermissionsResult; 50 identifies the return from the
	 * system write-settings screen in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;

	/**
	 * Second step of setting a ringtone after write-settings access is available. It stores the
	 * request, then either asks for WRITE_EXTERNAL_STORAGE, with the answer arriving in
	 * onRequestPermissionsResult, or, if the permission is already held, calls setRingtone with
	 * the matching RingtoneManager type right away and clears the pending state.
	 */
	private void ensureStoragePermission(int requestCode, int playlistIndex)
	{
		permissionRequestCode = requestCode;
		pendingTrackIndex = playlistIndex;

		// When the user has already declined once, a rationale dialog comes first; otherwise the
		// system permission prompt is shown directly.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain to the user why we need to write to storage
				showPermissionDialog(
						this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							public final void onClick(DialogInterface dialog,
									int which)
							{
								switch (which)
								{
									// Uses the stored request code, not the argument, so
									// onRequestPermissionsResult can tell which sound type was
									// being set.
									case DialogInterface.BUTTON_POSITIVE:
									{
										ActivityCompat.requestPermissions(Audio197519.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												permissionRequestCode);
										break;
									}
									// Declining, or any other button, drops the pending request so
									// a later permission result or settings return does nothing.
									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							public final void onCancel(DialogInterface dialog)
							{
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
		else
		{
			// Maps the request code to the RingtoneManager type; an unknown code sets nothing but
			// still clears the pending fields.
			switch (requestCode)
			{
				case REQUEST_SET_RINGTONE:
					setRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION_SOUND:
					setRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM_SOUND:
					setRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file. maxAge limits how old a
	 * cached copy may be; onCreate passes 0 when restoring track info and one day (86,400,000 ms)
	 * otherwise. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		// start the playlist manager
		Intent intent = new Intent(
				"com.mivorio.dev627090.app671081.Audio197519.PlaylistManager.action.LOAD",
				null, this, Audio197519_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME",
				"Audio197519_playlist.json");
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Receives the result of an info fetch, possibly off the main thread. It clears the fetch
	 * bookkeeping at once, then posts the dialog work to the main-thread handler: remove the
	 * progress dialog (id 3), fill the dialog fields and show the info dialog (id 2).
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public final void run()
				{
					removeDialog(3);

					String newline = System.getProperty("line.separator");
					// TrackMetadata.empty() is compared by reference, so it marks "no metadata"
					// and takes the plain branch the same way as null.
					if (metadata != null && metadata != TrackMetadata.empty())
					{
						// With a song title the heading becomes the item title, a blank line, then
						// the song title; for example "Radio One", blank line, "Current Song".
						if (metadata.getSongTitle().length() > 0)
							trackTitle = item.title + newline + newline
									+ metadata.getSongTitle();
						else
							trackTitle = item.title;
						trackShoutcast = "";
						// A nonzero online value shows the online status line; the listener counts
						// and bitrate follow, one per line, with no trailing newline after the
						// bitrate.
						if (metadata.online != 0)
							trackShoutcast += getString(R.string.metadata_status_online) + newline;
						else
							trackShoutcast += getString(R.string.metadata_status_offline) + newline;

						trackShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline;
						trackShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline;
						trackShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline;
						trackShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackTitle = item.title;
						trackShoutcast = "";
					}
					// Artist, album and year are blanked on every call, so onPrepareDialog hides
					// those sections; only title, stream details and description come from here.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					// Resets the scroll so a newly shown track starts at the top instead of at the
					// previous track's offset.
					scrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	// Shows an icon in the player bar based on the shuffle state
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		// SEQUENTIAL and the default case draw the plain shuffle icon with the inactive tint.
		// SHUFFLE only changes the tint to activeColor and keeps whatever drawable is already set.
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					shuffleButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode everywhere it matters: the local playlist, the playlist the service
	 * holds, the shuffle icon and the saved preference. A non-empty toastMessage is then shown;
	 * menu callers pass null to stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		// update our playlist copy
		if (playlist != null)
		{
			// Setting SHUFFLE builds a new shuffle order on the local copy; SEQUENTIAL just
			// changes the mode.
			playlist.shuffleMode = shuffleMode;

			// generate a new shuffle table if necessary
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// update the active playlist
		Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
		// The service's playlist gets the mode too, so playback order changes without re-sending
		// the list.
		if (activePlaylist != null)
		{
			activePlaylist.shuffleMode = shuffleMode;

			// generate a new shuffle table only if this is not already the
			// playlist
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean changePlaylist = true;
				// The service list is reshuffled only when its order differs from the local one.
				// When it is the same object, the local shuffle above has already reordered it,
				// and shuffling again is skipped.
				if (playlist != null)
					changePlaylist = !activePlaylist.hasSameOrder(playlist);
				if (changePlaylist)
					activePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		// Stored as the enum name under PLAYLIST_MODE; loadShuffleMode reads it back with valueOf.
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so an immediate loadShuffleMode, for example in
				// onPrepareOptionsMenu, sees the new value.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	// Shows an icon in the player bar based on the repeat state
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		// OFF and the default case draw the plain repeat icon with the inactive tint. ALL_TRACKS
		// draws it with the active tint. ONE_TRACK switches to the repeat-one icon with the active
		// tint.
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					// This second setColorFilter replaces the one on the line above, so the icon
					// ends up tinted with activeColor.
					repeatButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					repeatButton
							.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
					repeatButton
							.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service first, then on the local copy, redraws the icon and
	 * saves the enum name under REPEAT_MODE. It then shows the optional toast, as setShuffleMode
	 * does.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		// update the active playlist
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		// always update our playlist copy
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		// Uses the same preferences file as the shuffle mode, so loadRepeatMode and
		// loadShuffleMode read from one place.
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Runtime write-settings access only exists from API 23 (M); on older versions this always
	 * returns true and the settings step is skipped.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * First step of setting a sound when write-settings access is missing. It stores the request,
	 * then offers the system screen for this package; onActivityResult with REQUEST_WRITE_SETTINGS
	 * continues to ensureStoragePermission if access was granted.
	 */
	private void requestWriteSettings(int requestCode, int playlistIndex)
	{
		permissionRequestCode = requestCode;
		pendingTrackIndex = playlistIndex;

		showPermissionDialog(
				this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					public final void onClick(DialogInterface dialog,
							int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The uri limits the system screen to this app's own package
								// entry.
								intent.setData(Uri.parse("package:com.mivorio.dev627090.app671081"));
								startActivityForResult(intent,
										REQUEST_WRITE_SETTINGS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; if no
	 * TelephonyManager is returned, the device is treated as having a radio.
	 */
	private boolean hasPhoneRadio()
	{
		// Used by the context menu to hide the ringtone entry and by setRingtone to refuse
		// TYPE_RINGTONE.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// shows the play or pause button
	private void updatePlayPauseButtons(boolean playing)
	{
		// only update buttons if current track selection is playing
		boolean isCurrentTrackSelected = playing && isCurrentPlaylistPlaying()
				? true : false;

		// update play button
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		// The pause button shows only when `playing` is true and the service is playing this
		// activity's playlist. For example, if the service is playing another activity's list, the
		// play button stays visible even though audio is running.
		if (playButton != null)
		{
			if (isCurrentTrackSelected)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		// update pause button
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isCurrentTrackSelected)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Syncs the seek bar with the service. It enables the bar only when the service is bound and
	 * holds this activity's playlist. Then it sets the maximum to the track duration, shows the
	 * position and total time, starts progressUpdater if playing, and installs the drag listener.
	 * Callers are onStart, onServiceConnected, PLAYLIST_LOADED, the Playing state broadcast and
	 * playTrack.
	 */
	private void bindSeekBar()
	{
		// synchronize seek bar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				// Without a loaded track, the bar is enabled but parked at zero and the time
				// labels are left unchanged.
				if (audioService.hasTrack())
				{
					int duration = audioService.getDuration();

					seekBar.setMax(duration);

					// The title is only set when the view reference is null, which happens on the
					// first bind and after onStop or playTrack clear it; a newly looked-up view
					// then gets the service's now-playing text.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");

					// The updater reposts itself every second from here while playback continues.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				// A new listener is installed on each bind, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public final void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser)
					{
						// Programmatic setProgress calls from the updater and receivers also reach
						// this callback with fromUser false; filtering them keeps the player from
						// being sought back to its own position.
						if (fromUser)
						{
							if (audioService != null)
							{
								// The seek only reaches the player when this playlist is the
								// active one; the time label follows the drag either way.
								if (isCurrentPlaylistPlaying())
									audioService.seekTo(progress);
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					public final void onStartTrackingTouch(
							SeekBar seekBar)
					{
					}

					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());

			}
			else
				seekBar.setEnabled(false);
		}
	}

	/**
	 * Looks the bar up if onStop cleared it, then zeroes both the bar and the current time label.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Runs while paused, so the frozen current time flashes.
	 */
	private void startTimeBlink()
	{
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Besides stopping the timer, forces the time text visible so a blink that ended mid-cycle
	 * does not leave it hidden. Nothing happens while the current-time view has not been looked
	 * up.
	 */
	private void stopTimeBlink()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Icons follow the persisted modes, not the playlist objects, so they stay right before a
	 * playlist exists.
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon(loadShuffleMode());
		updateRepeatIcon(loadRepeatMode());
	}

	/**
	 * statusText is updated even when no title view is found, so the text can be saved and
	 * restored later.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * The view is looked up lazily and cached.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	/**
	 * Same lazy lookup as setCurrentTimeText.
	 */
	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	// service binding

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Gets the service from the binder's serviceReference, syncs the seek bar and resumes
		// blinking if this playlist is paused in the service. Then it reconciles the playlists and
		// handles a pending refresh.
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			serviceBound = true;

			bindSeekBar();

			// isCurrentPlaylistPlaying is checked first, so getPlaybackState is only reached when
			// the service is known to be present.
			if (isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startTimeBlink();

			// Nothing to reconcile until a playlist has been built or loaded;
			// PlaylistManagerReceiver syncs the list later in that case.
			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				// If the service already has a non-empty list that matches ours, its instance is
				// adopted so both sides share index and state. If the service has no list or an
				// empty one, ours is handed over. A service list that does not match is left as it
				// is.
				if (serviceList != null && serviceList.size() != 0)
				{
					// take over the service's playlist if it matches ours
					if (playlist.matches(serviceList))
					{
						// From here `playlist` and the service's list are the same object, so
						// changes to one are seen through the other.
						playlist = serviceList;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}
				else
				{
					// hand our playlist to the service
					audioService.setPlaylist(playlist);
					// Resets the start index and turns auto-play off, so handing over the list
					// does not start playback.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A refresh that asked for playback before the service was bound starts track 0
				// now.
				if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}

			updateModeIcons();
		}

		// Only the flag changes; audioService keeps its reference.
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection for the cache service; once connected, the cache file is loaded. On disconnect
	 * the flag is cleared and cacheHelper is dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

			cacheBound = true;

			// Loads the state kept for this activity's own cache file.
			audioCacheService.loadCache("Audio197519_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheHelper = null;
		}
	};

	// UI helper methods

	private void showToast(String message)
	{
		// Null and empty messages are ignored.
		if (message != null)
		{
			if (message.length() > 0)
			{
				// The Toast is created once with empty text and reused; setText on the shared
				// instance replaces whatever it showed before.
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Recolors the player bar. textColor -1 means "take the text color from the toolbar theme",
	 * and the activeColor default stays if no toolbar theme is set. The inactive tint is derived
	 * from the active one through ThemeUtils.getInactiveColor. Called with -1 from onCreate and
	 * with the swatch color from onToolbarSwatchReady.
	 */
	private void applyColors(int textColor)
	{
		// The toolbar theme is looked up a second time further down, because the inactive color
		// needs it in both branches.
		if (textColor == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}
		else
			activeColor = textColor;

		// sets the default color for inactive icons
		inactiveColor = activeColor;

		// color the inactive buttons based on the toolbar theme
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		// Without a toolbar theme the inactive tint equals the active one, so mode icons look the
		// same whether on or off.
		if (toolbarTheme != 0)
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);

		// Playback buttons, title and time labels always use the active tint.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(activeColor);

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(activeColor);

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

		// Shuffle and repeat are reset to the inactive tint here; updateShuffleIcon and
		// updateRepeatIcon give them the active tint when a mode is on.
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(activeColor);
	}

	/**
	 * Validates before starting the ringtone service: external storage must be mounted, a playlist
	 * must exist and the index must be valid. Live streams are refused, and so is TYPE_RINGTONE on
	 * a device without a phone radio. Each failure shows a long toast instead of throwing.
	 */
	private void setRingtone(final int playlistIndex, final int ringtoneType)
	{
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			if (playlist != null)
			{
				// isValidIndex is checked first, so getItem never sees an out-of-range index from
				// a stale context menu.
				AudioItem audioItem = playlist.isValidIndex(playlistIndex) ? playlist.getItem(playlistIndex) : null;
				if (audioItem != null)
				{
					// Streams cannot be converted to ringtones
					if (audioItem.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						// runs a service that will create the ringtone
						Intent intent = new Intent(this, SetRingtoneService.class);
						// The service receives the item, the playlist's asset folder and the
						// RingtoneManager type; results come back as RINGTONE_SET or ERROR
						// broadcasts to SetRingtoneReceiver.
						intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Gives the readable name used in the refusal toasts; any type other than ringtone,
	 * notification or alarm throws IllegalArgumentException. setRingtone only passes those three
	 * RingtoneManager constants.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		String typeName = "";
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				typeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				typeName = getString(R.string.alarm_sound);
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	// Receiver for events back from the audio cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Takes no action on any intent.
		 */
		public void onReceive(Context context, Intent intent)
		{

		}
	}

	// Receiver for events back from the ringtone service
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
		 * unregistered in onStop.
		 */
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.mivorio.dev627090.app671081.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * True for any non-null uri that differs from lastHtml; with lastHtml null every non-null uri
	 * counts as new. onPrepareDialog uses this to decide whether a live stream's metadata must be
	 * fetched.
	 */
	private boolean isNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastHtml);
	}

	/**
	 * False when the cache service is not connected or the url is null or empty; otherwise checks
	 * the file at the cache service's path for that url.
	 */
	private boolean cachedFileExists(String url)
	{
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getPath(url)).exists();
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF's name. valueOf throws IllegalArgumentException if the
	 * stored name is not a RepeatMode constant. The fallback chain below runs only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		// default when preferences are not available
		if (repeatMode == null)
		{
			// The fallback prefers the local playlist, then the service's mode, then OFF.
			if (playlist != null)
				// use current playlist mode
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				// get active playlist mode
				repeatMode = audioService.getRepeatMode();
			else
				// fall back to default
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same scheme as loadRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default name and as
	 * the last fallback.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		// default when preferences are not available
		if (shuffleMode == null)
		{
			if (playlist != null)
				// use current playlist mode
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				// get active playlist mode
				shuffleMode = audioService.getShuffleMode();
			else
				// fall back to default
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Background pass that reconciles each playlist item's cache entry with the current cache
	 * settings and playback state. It reads everything through `activity`, which must be set
	 * before execute. It returns a Boolean telling whether any entry changed, and onPostExecute
	 * then refreshes the list adapter.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		Audio197519 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean dataSetChanged = false;

			// Does nothing and returns false unless both a playlist and the cache service exist.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean keepCachedFiles = CacheSettings.isCachingEnabled();
				boolean autoFetch = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// Decides whether the service is playing this list; if not, AudioItem.empty()
					// stands in so the isSameAs check below still has a non-null target.
					boolean isCurrentTrackInPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem activeTrack = isCurrentTrackInPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					// The loop checks isCancelled on every item, so onStop's cancel(true) stops it
					// between items.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null)
						{
							String url = listItem.uri;
							boolean isActiveTrack = listItem.isSameAs(activeTrack);

							if (activity.audioCacheService.hasItem(url))
							{
								CacheItem item = activity.audioCacheService.getItem(url);

								// release cached data unless the file is kept
								if (item.downloaded && !(keepCachedFiles && activity.cachedFileExists(url)))
								{
									// The downloaded flag is cleared unless caching is enabled and
									// the file is still on disk. For example, with caching off,
									// every downloaded entry is cleared even if its file exists.
									activity.audioCacheService.setDownloaded(url, false);
									dataSetChanged = true;
								}

								// The state is read from the CacheItem fetched before the
								// downloaded flag may have changed.
								CacheItem.CacheState state = item.state;
								// restart items that are queued for download
								if (autoFetch && state == CacheItem.CacheState.QUEUED)
								{
									// With auto-download on, queued items are restarted only if
									// downloadable and not a live stream; the false, false
									// arguments match the plain download action in
									// onContextItemSelected.
									if (listItem.isDownloadable() && !listItem.type.isLiveStream())
										activity.audioCacheService.download(listItem.uri, false, false);
								}
								// only the active track may be in a playing state
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentTrackInPlaylist || !isActiveTrack))
								{
									// Any entry left in PLAYING or STREAMING that is not the
									// service's active track of this list is set to STOPPED, so at
									// most one row shows as playing.
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									dataSetChanged = true;
								}
							}

							// The active track's entry is set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. Any other service state
							// leaves it unchanged.
							if (isCurrentTrackInPlaylist && isActiveTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										dataSetChanged = true;
									}
									else
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										dataSetChanged = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									// audio service in paused state
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									dataSetChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound service there is no playback state to copy, so only the
					// downloaded flags are reconciled.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null)
						{
							String url = listItem.uri;
							if (activity.audioCacheService.hasItem(url)
									&& activity.audioCacheService.getItem(url).downloaded
									&& !(keepCachedFiles && activity.cachedFileExists(url)))
							{
								activity.audioCacheService.setDownloaded(url, false);
								dataSetChanged = true;
							}
						}
					}
				}
			}

			// Boxed because the task's generic result type is Object.
			return new Boolean(dataSetChanged);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Refreshes the adapter only when the pass was not cancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean dataSetChanged = (Boolean) result;
			if (!isCancelled() && dataSetChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	// Receiver for events back from the playlist manager
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the playlist manager's broadcasts. Loaded and expanded lists replace the local
		 * playlist and are pushed to the service. A missing saved list starts an expansion. An
		 * expansion error hides the spinner.
		 */
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// A freshly loaded saved playlist.
			if ("com.mivorio.dev627090.app671081.Audio197519.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before `playlist` is replaced, so it compares the service's list with
				// the old local list. playlistPlaying stays true when the service holds no list at
				// all, and turns false when the service is missing or holds another list.
				boolean playlistPlaying = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
					playlistPlaying = false;

				// get preferences just before assigning the playlist
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				// Read before the swap, so the saved modes override whatever modes the file
				// carried.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// The manager hands the loaded list over through its static current-playlist slot,
				// not through the intent.
				Playlist newPlaylist = Audio197519_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// A null result keeps the existing playlist and skips every update below.
					playlist = newPlaylist;
					// apply preferences to loaded playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// sync service playlist to our new playlist
					syncAndroidServicePlaylist(playlist);

					// refreshList passes the new list to the adapter and restores the saved scroll
					// position.
					refreshList();

					updateModeIcons();

					// Writes the list back so the applied modes are saved with it.
					savePlaylist();

					// If the service was playing the old list, it now gets the new instance with
					// the start index reset.
					if (playlistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Rebinds the seek bar for the new list and resumes blinking if it is paused
					// in the service.
					bindSeekBar();

					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startTimeBlink();
				}
			}
			else if ("com.mivorio.dev627090.app671081.Audio197519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved copy exists, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev627090.app671081.Audio197519.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as PLAYLIST_LOADED except that no save is requested here, since
				// expandPlaylist already asks the manager to save after expanding.
				boolean playlistPlaying = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
					playlistPlaying = false;

				// get preferences just before assigning the playlist
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio197519_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// apply preferences to loaded playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// sync service playlist to our new playlist
					syncAndroidServicePlaylist(playlist);

					refreshList();

					updateModeIcons();

					if (playlistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner started by expandPlaylist is hidden even when no playlist was
				// returned.
				hideProgress();
			}
			else if ("com.mivorio.dev627090.app671081.Audio197519.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev627090.app671081.Audio197519.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status travels as an enum name and is parsed with valueOf; only
				// ERROR_EXPANDING hides the spinner, and other errors leave the UI unchanged.
				String stringStatus = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS");
				if (stringStatus != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// syncs the service's playlist with the given playlist
	private void syncAndroidServicePlaylist(Playlist currentPlaylist)
	{
		// Moves the service onto currentPlaylist while keeping its playing position. If the
		// service's list is a different object that does not match currentPlaylist, the method
		// returns early and the service keeps its list. Otherwise the service always ends up
		// holding currentPlaylist with start index 0.
		if (audioService != null && currentPlaylist != null)
		{
			// A service with no list gets currentPlaylist directly, without any index or state
			// transfer.
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.ensureLoaded();

				// Compares against the `playlist` field, which both callers have just set to
				// currentPlaylist; the index transfer is skipped when the service already holds
				// that object.
				if (!serviceList.equals(playlist))
				{
					if (!serviceList.matches(currentPlaylist))
						return;

					// sync the current playing track
					int playingIndex = serviceList.getCurrentIndex();
					// The service list's current index is trusted only if it points at the item
					// the service is actually playing. Otherwise the playing item is searched for
					// in the new list, first by item and then by uri. For example, index 3 holding
					// a different item than the playing one leads to a lookup that might find it
					// at index 5.
					if (playingIndex == -1 || !AudioItem.areSame(serviceList.getItem(playingIndex), audioService.getCurrentItem()))
					{
						AudioItem playingTrack = audioService.getCurrentItem();
						if (playingTrack != null)
						{
							playingIndex = currentPlaylist.indexOf(playingTrack);
							if (playingIndex == -1)
								playingIndex = currentPlaylist.indexOfUri(playingTrack.uri);
						}
						else
							playingIndex = -1;
					}
					// An index that was not found (-1) or is out of range leaves the new list's
					// current index unchanged.
					if (currentPlaylist.isValidIndex(playingIndex))
						currentPlaylist.setCurrentIndex(playingIndex);
				}

				// sync state back to our current list
				currentPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Playback state was copied just above, so the new list reflects the service's state
			// before the service starts using it.
			audioService.setPlaylist(currentPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Shows `playlist` in the recycler view and restores the scroll position saved by savePosition
	 * under "listIndex". It then starts track 0 if a refresh asked for it and the service is
	 * ready.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			// The adapter is created once, with this activity as both the item click listener and
			// the context menu listener; later calls only swap its data.
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio197519));
			}
			else
			{
				// pass the new playlist data to the adapter
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				// Defaults to 0 when savePosition has never run.
				int position = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(position);
			}

			// initiate playback when this is a new list
			if (refreshPending && playlist != null && audioService != null)
			{
				// Playback starts only when the service is stopped, or paused on another list, so
				// a list that is already playing or paused here is not restarted.
				boolean isSelectedPlaylistPlaying = playlist.matches(audioService.getPlaylist());

				// don't interrupt a list that is already playing
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSelectedPlaylistPlaying))
					playTrack(0);

				// The request is consumed even if the conditions did not allow playback.
				refreshPending = false;
			}
		}
	}

	/**
	 * Rebuilds the playlist from resources through the manager. An empty template carrying the id,
	 * mode preferences and owner class is put into the manager's static slot. The intent carries
	 * the resource ids of the file, title, description and type arrays and asks for a save after
	 * expanding. The refresh spinner is then shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * broadcast arrives.
	 */
	private void expandPlaylist()
	{
		// start the playlist manager
		Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197519.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio197519_PlaylistManager.class);

		// The expander starts without tracks; the manager fills it from the resource ids in the
		// intent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio197519/playlist_671081_627090_197519";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		// The template goes into the manager's static slot before the service is started.
		Audio197519_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID", R.array.Audio197519_track_files);
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio197519_track_titles);
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio197519_track_descriptions);
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio197519_track_types);
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197519_playlist.json");
		// The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED branch
		// does not call savePlaylist.
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// If the menu has not been created yet, showProgress only records the request in
		// progressStarted.
		showProgress();
	}

	/**
	 * Saves `playlist` through the manager. The list is handed over through the static slot and
	 * the file name through the intent; completion arrives as PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		// start the playlist manager
		Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197519.PlaylistManager.action.SAVE", null,
				this, Audio197519_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197519_playlist.json");

		Audio197519_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// This receiver handles updating the UI
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every service broadcast is ignored unless this activity's playlist is the one the
		 * service holds, so another list's playback never changes this screen.
		 */
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isCurrentPlaylistPlaying())
			{
				if ("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track string. A non-empty text arriving while
					// the service is stopped is blanked, unless the title already shows no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
						nowPlayingText = getString(R.string.no_track);
					else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && (statusText != null && !statusText.equals(getString(R.string.no_track))))
						nowPlayingText = "";
					setTrackTitle(nowPlayingText);
				}
				else if ("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The bar and label jump to the broadcast position; 0 is used when the
						// extra is absent.
						int position = intent.getIntExtra("com.mivorio.dev627090.app671081.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED".equals(action))
				{
					// The state travels as an AudioService.PlaybackState name and is parsed with
					// valueOf.
					String stateExtra = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.STATE");
					intent.getIntExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(stateExtra))
					{
						// While preparing, the pause button is already shown and the seek bar
						// restarts at zero.
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							stopTimeBlink();

							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");

							break;
						// Stopping resets the seek bar, shows play, stops blinking and clears the
						// title, unless the title already reads no_track.
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopTimeBlink();

							if ((statusText != null && !statusText.equals(getString(R.string.no_track))))
								setTrackTitle("");
							break;
						// bindSeekBar picks up the new track's duration and restarts the
						// once-per-second updater.
						case Playing:
							bindSeekBar();
							updatePlayPauseButtons(true);
							stopTimeBlink();
							break;
						// Paused shows the play button and makes the frozen current time blink.
						case Paused:
							updatePlayPauseButtons(false);
							startTimeBlink();
							break;
						default:
							break;
					}

					// Row indicators depend on playback state, so the whole list is redrawn after
					// every state change.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED".equals(action))
				{

				}
				else if ("com.mivorio.dev627090.app671081.broadcast.ERROR".equals(action))
				{
					// A non-null error message replaces the track title; a missing message leaves
					// the title unchanged.
					String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Back from the write-settings screen. If access is now granted and a request is pending, the
	 * storage step continues; if access is still missing, the pending request is dropped. Other
	 * request codes only reach the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && pendingTrackIndex != -1)
					ensureStoragePermission(permissionRequestCode, pendingTrackIndex);
			}
			else
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The code says which sound type was requested, and pendingTrackIndex says which track. An
	 * empty grantResults array means the prompt was dismissed. The pending fields are cleared
	 * afterwards in every case, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_SET_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case REQUEST_SET_NOTIFICATION_SOUND:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case REQUEST_SET_ALARM_SOUND:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Sets up the player bar and list, restores saved dialog and menu state, then obtains the
	 * playlist. If the manager is idle, an expandable list is requested from it and a fixed list
	 * is built directly from resources. If the manager is busy, its broadcasts deliver the list
	 * later. The ad, volume stream and colors are set up last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio197519_activity_title);

		// The music controls are a ViewStub, inflated with the music_controls layout; if inflate
		// returns null, the stub is hidden.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps whatever id its layout gives it.
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null)
				musicControlsStub.setVisibility(View.GONE);
		}

		// The play and pause buttons are cached so updatePlayPauseButtons can reuse them; all six
		// player bar buttons route to onClick.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The recycler is expected in the audio_main layout; it is dereferenced without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once per instance, since the field starts at -1.
		if (appNameId == -1)
			appNameId = AppStrings.getLabelId(this);

		// check for existing state if present
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// Set when the info dialog was open or an info fetch was under way; either case makes
			// onCreate load the saved playlist with a max age of 0.
			restoringTrackInfo = showingTrackInfo || pendingTrackItem != null;

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restoring statusText also puts it back into the title view.
			if (statusText != null)
				setTrackTitle(statusText);
			// Restores a spinner request that was made before the menu existed, so
			// onCreateOptionsMenu can show it.
			progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;

		// Reset on every create; only onServiceConnected and refreshList act on it.
		refreshPending = false;

		// While the manager is already loading or expanding, no new request is made; its broadcast
		// will deliver the list.
		if (!Audio197519_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio197519_track_types, R.array.Audio197519_track_files);

			// The refresh menu item is only offered for expandable lists, and loading goes through
			// the manager with a one-day (86,400,000 ms) or zero max age.
			if (playlistExpandable)
			{
				// need to refresh the list
				needRefresh = true;

				// load playlist from a file; a cached playlist is accepted for
				// up to one day unless track info is being restored
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? TimeUnit.DAYS.toMillis(1) : 0);
			}
			else
			{
				// A list that is not expandable is built synchronously from the four resource
				// arrays with the saved modes and shown at once; no manager round trip and no
				// refresh item.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio197519/playlist_671081_627090_197519";
				Playlist.PlaylistExpander loadedExpander = expander.addTracks(this, R.array.Audio197519_track_files,
						R.array.Audio197519_track_titles,
						R.array.Audio197519_track_descriptions,
						R.array.Audio197519_track_types);
				loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedExpander.shuffleMode = loadShuffleMode();
				loadedExpander.repeatMode = loadRepeatMode();
				loadedExpander.ownerClassName = this.getClass().getName();
				playlist = loadedExpander.build();

				refreshList();
			}
		}
		else
		{
			// With no saved state, the expandable flag is worked out here, and the refresh item
			// follows it. After recreation, the restored flags are kept. The spinner is shown only
			// when the manager is expanding, not when it is just loading.
			if (savedInstanceState == null)
			{
				// check the playlist and determine if it's expandable
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio197519_track_types, R.array.Audio197519_track_files);
			}

			// show progress if a load is in progress
			if (Audio197519_PlaylistManager.isExpanding(this))
				showProgress();
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad is loaded into the contentAdLayout container.
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		WindowManager windowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// rotation keeps -1 when no default display is returned.
		if (display != null)
			rotation = display.getRotation();

		// update colors
		applyColors(-1);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

	}

	/**
	 * Cancels a running info fetch so its result does not reach a destroyed activity, and drops
	 * the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Creates the two managed dialogs. Id 2 is the track info view, and both of its listeners
	 * clear showingTrackInfo. Id 3 is an indeterminate progress dialog whose cancel aborts the
	 * info fetch. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{

		Dialog dialog = null;
		switch (id)
		{
			// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
			// reach its fields and scroll view.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView)
						.a(new DialogInterface.OnClickListener()
						{
							public final void onClick(DialogInterface dialog,
									int which)
							{
								showingTrackInfo = false;
							}
						})
						.a(new DialogInterface.OnCancelListener()
						{
							public final void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.b();

				break;
			// The fetch itself starts in onPrepareDialog, not here, so it runs again each time the
			// dialog is shown.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling only does something while a fetch is running; removeDialog
						// then discards the dialog so the next showDialog(3) creates it fresh.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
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
	 * Id 2 fills the info view; any section whose string is null or empty is hidden together with
	 * its heading and rule. Id 3 starts the fetch for pendingTrackItem, or removes the dialog if
	 * there is nothing to fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Only fills the view while the dialog is meant to be open and its view exists.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty title falls back to the track_has_no_title string rather than an
					// empty heading.
					if (trackTitle != null && trackTitle.length() > 0)
						titleText.setText(trackTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}

				// Artist, album, year, stream details and description each follow the same
				// pattern: show the heading, rule and text when the string is non-empty, otherwise
				// hide all three.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistHeadingLine != null)
						artistHeadingLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistHeadingLine != null)
						artistHeadingLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumHeadingLine != null)
						albumHeadingLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumHeadingLine != null)
						albumHeadingLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearHeadingLine != null)
						yearHeadingLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearHeadingLine != null)
						yearHeadingLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastHeadingLine != null)
						shoutcastHeadingLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastHeadingLine != null)
						shoutcastHeadingLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionHeadingLine != null)
						descriptionHeadingLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the pending layout pass, once the
							// new description text has a height to scroll within.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, scrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionHeadingLine != null)
						descriptionHeadingLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// The pending item is read here instead of being passed in, because showDialog(3)
			// carries no arguments.
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				// Live streams need stream metadata. It is fetched only when the uri counts as new
				// by isNewHtml; otherwise the dialog opens at once with empty metadata.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						// save item for later if the activity gets restarted
						pendingTrackItem = item;

						// get stream metadata
						MetadataFetchTask.LoadCallback trackMetadataListener = new Audio197519MetadataCallback(this, item);
						// Kept in infoTask so the progress dialog's cancel and onDestroy can
						// cancel it.
						MetadataFetchTask fetchTask = new MetadataFetchTask(trackMetadataListener);
						infoTask = fetchTask;
						fetchTask.execute(item.uri);
					}
					else
					{
						// can safely show track info without getting metadata
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					// save item for later if the activity gets restarted
					pendingTrackItem = item;

					// Files get a track info listener; which task feeds it depends on whether the
					// item is a bundled asset or a remote uri.
					TrackInfoListener trackMetadataListener = new Audio197519TrackInfoListener(this, item);

					// case: media asset
					if (item.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackMetadataListener);
						infoTask = assetInfoTask;

						try
						{
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder is prefixed to the asset name; for
							// example folder "sounds" and uri "a.mp3" give "sounds/a.mp3".
							if (folder != null && !"".equals(folder))
								filename = folder + "/" + filename;

							// openFd throws IOException if the asset is missing, which leads to
							// the catch below.
							assetInfoTask.execute(getAssets().openFd(filename));
						}
						catch (IOException e)
						{
							// On failure the fetch state is cleared and the info dialog still
							// opens, with empty metadata.
							e.printStackTrace();
							infoTask = null;
							pendingTrackItem = null;

							if (handler != null)
								handler.post(new Runnable()
								{
									public final void run()
									{
										showTrackInfo(item, TrackMetadata.empty());
									}
								});
						}

					}
					// case: remote asset
					else
					{
						// Any uri that is not an asset is treated as remote and passed to the task
						// as-is.
						RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(trackMetadataListener);
						infoTask = remoteTrackInfoTask;

						remoteTrackInfoTask.execute(item.uri);
					}
				}
			}
			else
			{
				// With nothing pending, the dialog is removed in a posted runnable, after the
				// current showDialog call has returned.
				if (handler != null)
					handler.post(new Runnable()
					{
						public final void run()
						{
							removeDialog(3);
						}
					});
			}
		}
	}


	/**
	 * Inflates the options menu. Share is forced to always show with its icon, or removed when
	 * showShareAction is false. The refresh item is kept only when needRefresh is set, and a
	 * spinner request recorded earlier is replayed on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// control show/hide share action based on showShareAction
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				// The share item's show-as-action is set twice; the inner block also sets the
				// icon.
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefresh)
		{
			// Kept so showProgress and hideProgress can swap its action view.
			refreshItem = menu.findItem(R.id.refresh);

			// progressStarted was set by a showProgress call made before this item existed.
			if (progressStarted)
				showProgress();
		}
		else
		{
			// Without the item, showProgress can only record the request.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Delegates to the superclass's three-argument overload with false as the last argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Replaces the refresh item's action view with an indeterminate progress layout. Without the
	 * item it sets progressStarted so onCreateOptionsMenu shows the spinner later.
	 */
	private void showProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressStarted = false;
		}
		else
			progressStarted = true;
	}

	/**
	 * Restores the normal refresh icon, if the item exists, and cancels any deferred spinner
	 * request.
	 */
	private void hideProgress()
	{
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, null);
		progressStarted = false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

	}

	/**
	 * Saves the list position and playback state on every pause.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePosition();

		retainingConfig = false;
	}

	/**
	 * Saves the first completely visible row (0 when none is fully visible) under "listIndex",
	 * where refreshList reads it back. If a playlist exists, it also saves the playlist's playback
	 * state name and current index.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is completely visible, for example while the list is empty.
			if (index == -1)
				index = 0;

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());

						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously.
					editor.commit();
				}
			}
		}
	}

	/**
	 * When the activity comes back from the stopped state, an expandable list is refreshed from
	 * the manager. An EXPANDED status expands again and a SAVED status reloads the file with a
	 * one-day max age; any other status does nothing. Ads are refreshed first.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio197519_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(TimeUnit.DAYS.toMillis(1));
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Re-read each start, so a changed player preference applies after returning.
		playerType = PodcastPreferences.getPlayerType(this);

		// bind the audio service
		if (!serviceBound && !serviceBinding)
		{
			// serviceBinding prevents a second bindService while the first is still connecting;
			// onStop clears both flags.
			serviceBinding = true;
			// The START action and the PLAYER_TYPE extra value 0 go with the bind request;
			// BIND_AUTO_CREATE creates the service if it is not running.
			Intent audioIntent = new Intent("com.mivorio.dev627090.app671081.audio.action.START",
					null, this, SoundboardService.class);
			audioIntent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Audio service broadcast receiver
		if (audioServiceReceiver == null)
		{
			// Receives the service's state, now-playing text, position, track and error
			// broadcasts; each receiver is created and registered only if onStop has cleared it.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev627090.app671081.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}

		// SetRingtoneReceiver broadcast receiver
		if (setRingtoneReceiver == null)
		{
			// Results of the ringtone service started by setRingtone.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev627090.app671081.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, intentFilter);
		}

		// PlaylistManager broadcast receiver
		if (playlistManagerReceiver == null)
		{
			// All five manager outcomes are received, including PLAYLIST_SAVED, which has an empty
			// branch.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app671081.Audio197519.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev627090.app671081.Audio197519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev627090.app671081.Audio197519.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev627090.app671081.Audio197519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev627090.app671081.Audio197519.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// synchronize service and activity
		bindSeekBar();
	}

	/**
	 * Mirrors onStart. It saves an expandable list unless the manager is already saving or
	 * expanding, cancels the cache pass, unbinds the service and unregisters all three receivers.
	 * It also stops blinking, drops the cached title view and seek bar so they are looked up
	 * again, and hides the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// save the playlist if it is expandable and not already being saved
		// by the PlaylistManager
		if (playlistExpandable && !Audio197519_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// cancel(true) makes the task's per-item isCancelled check end its loop and stops
		// onPostExecute from touching the adapter.
		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Unbinds even while a bind is still connecting, since serviceBinding alone is enough to
		// enter this branch.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The blinker is stopped without forcing the time text visible; the view reference is
		// reused on the next start.
		if (blinker != null)
			blinker.stop();

		// clear references to views
		trackTitleView = null;

		seekBar = null;

		hideProgress();
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * -1 means no toolbar color, so the player bar background is only changed for a real color;
	 * the text color, possibly -1, is always passed to applyColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(this.toolbarColor);
		}

		applyColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Handles the player bar buttons. Play and pause go to the service as start intents. Previous
	 * and next go to the service only when it is playing this list; otherwise they just move the
	 * local selection. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			Intent intent = null;
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// ensure the service is synced to our playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					// Before playing, the service is synced to our list; the intent carries the
					// playlist's current index (0 without a playlist) and the PLAYER_TYPE extra 0.
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When another list is active in the service, previous only moves this list's
				// selection and redraws the rows; nothing is played.
				boolean isCurrentTrackSelected = isCurrentPlaylistPlaying();
				if (isCurrentTrackSelected)
				{
					if (audioService != null)
					{
						intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
				}
			}
			else if (id == R.id.next)
			{
				// Same split as previous: the service's next action, or a MANUAL advance of the
				// local selection only.
				boolean isCurrentTrackSelected = isCurrentPlaylistPlaying();
				if (isCurrentTrackSelected)
				{
					if (audioService != null)
					{
						intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles based on the saved mode rather than the playlist object, so it works
				// before a playlist exists.
				Playlist.ShuffleMode mode = loadShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// cycle through off, one track and all tracks
				Playlist.RepeatMode mode = loadRepeatMode();
				// OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF, each
				// with its own toast.
				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Builds a row's context menu. The group id selects the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share), and the item id carries the list position, which
	 * onContextItemSelected reads back as the playlist index.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int listPosition)
	{
		// An invalid position leaves the menu empty.
		if (playlist != null && playlist.isValidIndex(listPosition))
		{
			// item info header
			AudioItem item = playlist.getItem(listPosition);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				// The info entry is only added when the item exists; otherwise the generic header
				// is used.
				contextMenu.add(6, listPosition, 0, R.string.audio_context_menu_track_info);
			}
			else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry is also hidden on devices without a phone radio, matching the
			// refusal in setRingtone.
			if (ringtoneEnabled && hasPhoneRadio())
				contextMenu.add(1, listPosition, 0, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				contextMenu.add(2, listPosition, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				contextMenu.add(3, listPosition, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				contextMenu.add(4, listPosition, 0, R.string.audio_context_menu_share);
		}
	}

	// starts playback of the given playlist index
	private void playTrack(int playlistIndex)
	{
		// Starts the track at playlistIndex. The index is set on the local list first. The item is
		// then taken from the adapter, so nothing is played when the adapter has no item there or
		// the service is not bound.
		if (playlist != null)
			playlist.setCurrentIndex(playlistIndex);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem currentAudioItem = adapter != null ? adapter.getItem(playlistIndex) : null;
		if (currentAudioItem != null)
		{
			if (audioService != null)
			{
				// ensure the service is synced to our playlist
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				// The play intent carries the chosen index; the service list was just synced with
				// start index 0 and auto-play off.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", playlistIndex);

				startService(intent);

				// Cleared so the next bindSeekBar looks the view up again and fills it with the
				// new now-playing text.
				trackTitleView = null;

				if (!serviceBound)
				{
					serviceBinding = true;
					// If not bound yet, the same play intent is used to bind; onServiceConnected
					// then syncs the seek bar.
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					// update the seek bar if service is active
					bindSeekBar();
				}
			}
		}
	}

	/**
	 * Uses matches, not identity, so a service list that corresponds to this list counts as
	 * playing it. False when the service or the playlist is missing.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	@Override
	public void onItemClick(int listIndex)
	{
		// Negative positions, such as a click on a row that is no longer in the adapter, are
		// ignored.
		if (listIndex >= 0)
			playTrack(listIndex);
	}

	/**
	 * Runs the chosen context action on the playlist index stored as the menu item id. An id of
	 * -1, or a group this switch does not handle, goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean handled = true;

		int index = menuItem.getItemId();
		if (index != -1)
		{
			AudioItem item;
			switch (menuItem.getGroupId())
			{
				case 1: // set ringtone
					if (ringtoneEnabled)
					{
						// Sound actions first need write-settings access, through
						// requestWriteSettings, then storage permission, through
						// ensureStoragePermission; setRingtone runs at the end of either chain.
						if (canWriteSettings())
							ensureStoragePermission(REQUEST_SET_RINGTONE, index);
						else
						{
							requestWriteSettings(REQUEST_SET_RINGTONE, index);
						}
					}
					break;

				case 2: // set notification sound
					if (notificationEnabled)
					{
						if (canWriteSettings())
							ensureStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, index);
						else
						{
							requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, index);
						}
					}
					break;

				case 3: // set alarm sound
					if (alarmEnabled)
					{
						if (canWriteSettings())
							ensureStoragePermission(REQUEST_SET_ALARM_SOUND, index);
						else
						{
							requestWriteSettings(REQUEST_SET_ALARM_SOUND, index);
						}
					}
					break;

				case 4: // share
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							item = playlist.getItem(index);
							if (item != null)
							{
								// Uses the same description as the share menu, with the app name
								// as a fallback when the description is empty.
								String trackDesc = describeTrack(item);
								if (trackDesc.length() == 0)
								{
									String clientName = AppStrings.getAppName(this, appNameId);
									trackDesc = getString(R.string.listening_to, clientName);
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null)
							startActivity(intent);
					}
					break;

				case 6: // show track info dialog
					// Opening the progress dialog (id 3) starts the fetch in onPrepareDialog for
					// pendingTrackItem.
					if (playlist != null)
					{
						item = playlist.getItem(index);
						if (item != null)
						{
							item.type.isLiveStream();
							pendingTrackItem = item;
							showDialog(3);
						}
					}
					break;

				// Downloads a downloadable, non-live item and plays it afterwards. The bound cache
				// service is called directly; without it, AudioCacheService is started with a
				// DOWNLOAD intent carrying the uri and AUTOPLAY true.
				case 11: // download/cache file with autoplay
					if (playlist != null)
					{
						item = playlist.getItem(index);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream())
						{
							if (audioCacheService != null)
								audioCacheService.download(item.uri, false, true);
							else
							{
								// start cache manager to download and autoplay the file resource
								Intent intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;

				// Same as group 11 but without playing afterwards.
				case 12: // download file
					if (playlist != null)
					{
						item = playlist.getItem(index);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream())
						{
							if (audioCacheService != null)
								audioCacheService.download(item.uri, false, false);
							else
							{
								// start cache manager to download the file resource
								Intent intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				// Cancelling only works while the cache service is connected; otherwise nothing
				// happens.
				case 13:
					if (playlist != null && audioCacheService != null)
					{
						item = playlist.getItem(index);
						if (item != null)
							audioCacheService.cancelDownload(item.uri);
					}
					break;

				// Groups 14 and 15 both start playback at the chosen index through playTrack.
				case 14: // play track
					playTrack(index);
					break;

				case 15: // play list
					playTrack(index);
					break;

				// Pause and stop are sent only when this list is the service's list and the chosen
				// row is its current track.
				case 16: // pause
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case 17: // stop
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				// Restarts a track's progress from zero. For the current track of the active list,
				// the player also seeks to 0. In every case the cache service's saved progress is
				// reset when it is connected, and the rows are redrawn if anything changed.
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean isCurrentTrackSelected = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						boolean itemChanged;
						if (isCurrentTrackSelected)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getUri(index), 0);
							itemChanged = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(index), 0);
							itemChanged = true;
						}
						else
							itemChanged = false;

						if (itemChanged)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				// Deletes through the bound cache service, or by starting AudioCacheService with a
				// DELETE intent when not bound.
				case 19: // delete cached file
					if (playlist != null)
					{
						item = playlist.getItem(index);
						if (item != null)
						{
							if (audioCacheService != null)
								audioCacheService.deleteCachedFile(item.uri);
							else
							{
								Intent intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					handled = super.onContextItemSelected(menuItem);
					break;
			}
		}
		else
			handled = super.onContextItemSelected(menuItem);

		return handled;
	}

	/**
	 * Handles the options menu. Shuffle items leave result false, so the superclass is also called
	 * for them; the repeat items report handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		// Handle item selection
		switch (item.getItemId())
		{
			// refresh
			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshList can restore it
				// when the new list arrives.
				savePosition();
				expandPlaylist();
				result = true;
				break;
			case R.id.share:
				String trackDesc = "";
				// Prefers the service's now-playing text, unless it is empty or no_track, and
				// appends the current item's uri when it should be shared. Without a loaded track
				// in the service, the local current item is described instead. If the result is
				// still empty, listening_to is filled with the app name.
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						trackDesc = getString(R.string.listening_to, nowPlaying);

					// The uri may be appended even when the now-playing text was skipped, giving
					// the uri alone.
					AudioItem currentItem = audioService.getCurrentItem();

					// if there's a short URL, append it to the track desc
					if (currentItem != null && currentItem.shouldShareUri())
					{
						if (trackDesc.length() > 0)
							trackDesc += " ";
						trackDesc += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					trackDesc = describeTrack(playlist.getCurrentItem());

				// Final fallback so the shared text is never empty.
				if (trackDesc.length() == 0)
				{
					String clientName = AppStrings.getAppName(this, appNameId);
					trackDesc = getString(R.string.listening_to, clientName);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
				startActivity(intent);
				result = true;
				break;
			// Stop goes to the service as a start intent; the item is reported handled even
			// without a service.
			case R.id.stop:
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			// set shuffle mode to on
			case R.id.shuffle_mode_on:
				// Shuffle changes from the menu show no toast.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// set shuffle mode to off
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// set repeat mode to all
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			// set repeat mode to one
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			// set repeat mode to off
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			// This item only shows the no_current_track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			default:
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	// sets visibility of menu options
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// shuffle mode
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu entry that matches the saved shuffle mode; SEQUENTIAL maps to
		// shuffle_mode_off and any other mode to shuffle_mode_on.
		if (shuffleModeItem != null)
		{
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null)
			{
				// select the checkbox for the current mode
				int selectedItemId = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleModeMenu.findItem(selectedItemId);
				if (item != null)
					item.setChecked(true);
			}
		}

		// repeat mode
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null)
			{
				// Each repeat mode checks its own entry, and an unknown mode falls back to the off
				// entry.
				Playlist.RepeatMode mode = loadRepeatMode();
				int selectedItemId;
				switch (mode)
				{
					case OFF:
						selectedItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						selectedItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedItemId = R.id.repeat_mode_all;
						break;
					default:
						selectedItemId = R.id.repeat_mode_off;
						break;
				}
				// select the checkbox for the current mode
				MenuItem item = repeatModeMenu.findItem(selectedItemId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the activity is about to be recreated for a configuration change; onPause
		// resets it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the state onCreate restores: the pending info item, dialog visibility, dialog fields
	 * and scroll offset, the spinner and refresh flags, and the status text.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is stored only while a fetch is running, so onCreate restores null
		// otherwise.
		if (pendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The scroll offset is read from the live dialog only while it is shown; otherwise
				// the key is not written and onCreate restores 0.
				scrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", scrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);

		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		// Lets a spinner request that has not been shown survive recreation; onCreateOptionsMenu
		// shows it once the refresh item exists.
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				progressStarted);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

}
