/*
 * Shows a fixed audio playlist, drives a bound playback service and offers per-track actions:
 * setting a ringtone, notification or alarm sound, sharing, showing track info, and downloading to
 * or deleting from a cache. The playlist is built straight from resource arrays. When those arrays
 * mark it as expandable, a playlist manager service loads, expands and saves it instead and
 * reports back through broadcasts that PlaylistManagerReceiver handles. onStart binds the playback
 * service and registers the receivers, and onStop undoes both and asks for a save. While bound,
 * the activity and the service often hold the same Playlist instance, and service broadcasts keep
 * the seek bar, title and play/pause buttons current. Shuffle and repeat modes are stored in
 * shared preferences and applied again to each new playlist.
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
import android.widget.AdapterView;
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
 * The activity is its own click listener for the transport buttons. refreshPlaylistView also
 * passes it three times to the PlaylistAdapter constructor, so taps on list rows arrive in
 * onItemClick and long-press menus are built in onCreateTrackContextMenu.
 */
public class Audio197495 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * 1000 * 60 * 60 * 24 = 86,400,000 ms. onCreate and onRestart pass this to requestPlaylistLoad
   * as the maximum age of the stored playlist, but onCreate passes 0 instead while track info is
   * being restored.
   */
  private static final long PLAYLIST_EXPIRY_MILLISECS = 1000 * 60 * 60 * 24; // 1 day
  /**
   * Names the SharedPreferences file that holds "PLAYLIST_MODE" and "REPEAT_MODE". It is a
   * different store from the activity's own getPreferences, which keeps the list scroll position.
   */
  private static final String PREFERENCES_KEY = "com.mivorio.dev627090.app671081.AudioActivity";
  /**
   * The same file name goes to the playlist manager on load, expand and save, so all three work on
   * one stored playlist.
   */
  private static final String PLAYLIST_FILE = "Audio197495_playlist.json";
  /**
   * cacheServiceConnection asks the cache service to load this file as soon as it connects.
   */
  private static final String CACHE_FILE = "Audio197495_cache.dat";

  /**
   * Ids of the managed dialogs. onCreateDialog builds each one once, and onPrepareDialog runs on
   * every showDialog. For DIALOG_PROGRESS, onPrepareDialog is where the track-info fetch starts.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_PROGRESS = 3;

  /**
   * Each value serves twice: as the permission request code and as the pendingRequestCode that
   * says which sound to set once access is granted. The write-settings screen uses its own request
   * code, 50, which onActivityResult checks.
   */
  private static final int REQUEST_RINGTONE = 1;
  private static final int REQUEST_NOTIFICATION = 2;
  private static final int REQUEST_ALARM = 3;

  /**
   * Each context-menu entry carries its action as the group id and the playlist position as the
   * item id. onCreateTrackContextMenu adds the track-info, ringtone, notification, alarm and share
   * groups. onContextItemSelected also handles the play, pause, stop, reset and download groups.
   */
  private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
  private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
  private static final int CONTEXT_MENU_GROUP_ALARM = 3;
  private static final int CONTEXT_MENU_GROUP_SHARE = 4;
  private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
  private static final int CONTEXT_MENU_GROUP_DOWNLOAD_PLAY = 11;
  private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_GROUP_DOWNLOAD_FLUSH = 13;
  private static final int CONTEXT_MENU_GROUP_PLAY = 14;
  private static final int CONTEXT_MENU_GROUP_PLAY_AGAIN = 15;
  private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
  private static final int CONTEXT_MENU_GROUP_STOP = 17;
  private static final int CONTEXT_MENU_GROUP_RESET = 18;
  private static final int CONTEXT_MENU_GROUP_DOWNLOAD_DELETE = 19;

  private static boolean enabled = true;

  /**
   * Static, so every instance shares it; isParentReachable asks it whether "material" is
   * reachable.
   */
  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

  @Override
  protected String getActivityTypeForAnalytics() { return "Audio"; }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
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

  private int toolbarColor;
  /**
   * -1 means the label id has not been looked up yet. onCreate fills it in, and the share
   * fallbacks pass it to AppStrings.getAppName.
   */
  int appNameId = -1;
  /**
   * Holds the last text given to setTrackTitle. It is saved as "StatusText", restored in onCreate,
   * and compared with the no_track string when playback stops.
   */
  private String statusText;
  /**
   * Set in onServiceConnected and cleared in onDestroy. Binding finishes asynchronously after
   * onStart, so almost every use checks it for null first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * When set, it is cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it, and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  int trackInfoScrollY;
  /**
   * Text for each section of the track-info dialog; a null or empty value hides that section.
   * Every one is saved and restored across recreation.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  /**
   * A non-null trackInfoItem means a fetch is pending for that track. It is saved as
   * "GettingTrackInfo" so onCreate can notice an unfinished fetch. trackInfoTask is the running
   * fetch, which the progress dialog's cancel and onDestroy cancel.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * The uri of the last live stream whose metadata came back empty, or "" after a success. The
   * fetch callback writes it, and onPrepareDialog uses it to skip fetching the same stream again.
   */
  volatile String lastBadHtml;
  /**
   * playlistExpandable is true when the playlist goes through the manager rather than straight
   * from resource arrays. It controls the refresh menu item, the reload in onRestart and the save
   * in onStop.
   */
  private boolean playlistExpandable, pendingPlaylistRefresh, retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private MenuItem refreshMenuItem;
  /**
   * refreshProgressPending remembers a spinner request that arrived before the refresh menu item
   * existed, so onCreateOptionsMenu can apply it. needRefreshAction decides whether that item
   * stays in the menu.
   */
  private boolean refreshProgressPending, needRefreshAction;

  /**
   * True while the track-info dialog is up; the dialog's button and cancel listeners clear it.
   */
  boolean showingTrackInfo;
  /**
   * After onServiceConnected or a manager broadcast, this may be the very instance the service
   * plays, so changes to its index or modes reach the service too.
   */
  private Playlist playlist;
  private AudioCacheLoader cacheLoader;
  private SeekBar seekBar;
  private TextView currentTimeView, totalTimeView, trackTitleView;
  private ImageButton playButton, pauseButton;
  /**
   * -1 in both fields means no sound-setting request is waiting for a permission.
   */
  private int pendingRequestCode = -1;
  private int pendingPosition = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * applyThemeColors replaces both values once a color or a toolbar theme is available.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
   * serviceBindPending is set when bindService is called, and onStop clears it.
   */
  private boolean serviceBound = false;
  private boolean serviceBindPending = false;
  private boolean showRingtoneOption = true;
  private boolean showNotificationOption = true;
  private boolean showAlarmOption = true;
  private boolean showShareOption = true;
  private boolean showShareAction = true;

  private boolean blinkVisible = false;

  /**
   * Created while the activity is constructed on the main thread, so posted runnables run there.
   * The track-info callbacks use it to move their UI work onto that thread.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;

  private ServiceConnection serviceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName component, IBinder binder) {
      // The binder must be a ServiceBinder; the service instance is read through its
      // serviceReference.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      // Runs first so the seek bar, times and buttons reflect the service now that
      // isPlaylistPlaying can be true.
      updateSeekBar();
      if (isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }
      // If the service already holds a non-empty playlist that matches ours, the activity adopts
      // the service's instance so the current index, shuffle order and playback state are shared.
      // A non-empty playlist that does not match is left alone, and the service keeps playing it.
      if (playlist != null && audioService != null) {
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null && currentPlaylist.size() != 0) {
          if (playlist.matches(currentPlaylist)) {
            playlist = currentPlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(currentPlaylist);
            }
          }
        } else {
          // A service with no playlist or an empty one gets ours. Autoplay is turned off, so
          // handing it over does not start playback.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }

        // A playlist refresh that was waiting for the service starts the first track now that the
        // service exists.
        if (pendingPlaylistRefresh) {
          playTrack(0);
          pendingPlaylistRefresh = false;
        }
      }

      // Both icons are drawn from the modes stored in preferences, not from the service.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName component) {
      serviceBound = false;
    }

  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName component, IBinder binder) {
      // Once connected, the cache service loads CACHE_FILE, whose entries CacheSyncTask and the
      // download actions rely on.
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      cacheService.loadCache(CACHE_FILE);
    }

    @Override
    public void onServiceDisconnected(ComponentName component) {
      // cacheLoader is dropped together with the connection.
      cacheServiceBound = false;
      cacheLoader = null;
    }
  };

  // Toggles the current time display while playback is paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // blinkVisible starts false, so the first tick hides the time and the next shows it again.
      // onStop and the state broadcasts force the view back to VISIBLE after stopping the timer.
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

  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Reposts itself every 1000 ms only while the service reports playing, so it ends on its own
      // after a pause or stop. updateSeekBar posts it first.
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the service has none; the label then shows "0:00".
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Maps a RingtoneManager type to its display name for toasts. Any other value throws
   * IllegalArgumentException.
   */
  private String getSoundName(int soundSetting) {
    String soundName;
    switch (soundSetting) {
    case RingtoneManager.TYPE_RINGTONE:
      soundName = getString(R.string.ringtone);
      break;

    case RingtoneManager.TYPE_NOTIFICATION:
      soundName = getString(R.string.notification_sound);
      break;

    case RingtoneManager.TYPE_ALARM:
      soundName = getString(R.string.alarm_sound);
      break;

    default:
      throw new IllegalArgumentException("Invalid type: " + soundSetting);
    }
    return soundName;
  }

  /**
   * Builds the share text for one item. For example, title "Song", album "A", no artist and year
   * "1999" give "Song (A, 1999)". If the item asks for its uri to be shared, a space and the uri
   * follow.
   */
  private String getNowPlayingText(AudioItem audioItem) {
    String nowPlaying = "";

    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // Parts are joined with ", " in album, artist, year order, and empty parts are skipped.
        // The parentheses appear only if at least one part exists.
        if (hasAlbum || hasArtist || hasYear) {
          title += " (";
          if (hasAlbum) {
            title += album;
            if (hasArtist) {
              title += ", " + artist;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasArtist) {
            title += artist;
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            title += year;
          }
          title += ")";
        }

        if (audioItem.shouldShareUri()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += audioItem.uri;
        }

        nowPlaying = title;
      } else {
        // A track with no title falls back to its uri alone.
        String url = audioItem.uri;
        if (url != null && url.length() > 0) {
          nowPlaying = audioItem.uri;
        }
      }
    }
    // The result is always the listening_to format. A null item or one with neither title nor uri
    // still yields that text, with an empty argument.
    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Stores the request first, because each permission path finishes the work later from
   * pendingRequestCode and pendingPosition. Without WRITE_EXTERNAL_STORAGE it asks for it, either
   * after a rationale dialog or directly. With the permission, it sets the sound right away.
   */
  private void setSoundWithPermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingPosition = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // The rationale dialog asks for the permission only on the positive button; every other
        // button and cancel clear the pending request.
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case Dialog.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(
                  Audio197495.this,
                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                  pendingRequestCode);
              break;

            case Dialog.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingPosition = -1;
              break;
            }
          }
        },
            new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingPosition = -1;
          }
        });
      } else {
        // Uses requestCode as the permission request code, so onRequestPermissionsResult knows
        // which sound type to set.
        ActivityCompat.requestPermissions(
            this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestCode);
      }
    } else {
      // pendingRequestCode was just set to requestCode. Codes other than the three sound requests
      // set nothing, and both pending fields are cleared either way.
      switch (pendingRequestCode) {
      case REQUEST_RINGTONE:
        setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        break;
      case REQUEST_NOTIFICATION:
        setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case REQUEST_ALARM:
        setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
        break;
      }
      pendingRequestCode = -1;
      pendingPosition = -1;
    }
  }

  private void requestPlaylistLoad(long maxAgeMilliseconds) {
    // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver
    // turns the second into an expand request.
    Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197495.PlaylistManager.action.LOAD", null, this, Audio197495_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(intent);
  }

  /**
   * Called from the live-stream metadata callback and from onPrepareDialog. It clears the pending
   * fetch at once, then posts the UI work to the handler, which removes the progress dialog, fills
   * the track-info fields and shows DIALOG_TRACK_INFO.
   */
  void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata)
  {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(DIALOG_PROGRESS);
          // With metadata present, the title gains the stream's song title and the stream section
          // lists status, listeners, peak, maximum and bitrate. Without it, only the item title
          // and description are shown.
          if (trackMetadata != null && trackMetadata != TrackMetadata.empty())
          {
            String newline = System.getProperty("line.separator");

            // For example, item title "Radio X" and song title "Tune" give "Radio X", two line
            // separators, then "Tune".
            if (trackMetadata.getSongTitle().length() > 0) {
              trackInfoTitle = audioItem.title + newline + newline + trackMetadata.getSongTitle();
            } else {
              trackInfoTitle = audioItem.title;
            }

            // Online when the metadata's online field is non-zero. Each following line ends with
            // the platform line separator except the bitrate line.
            trackInfoShoutcast = (trackMetadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + newline;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + newline;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + newline;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, trackMetadata.bitrate);
          }
          else
          {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          }
          // Metadata gives no artist, album or year, so those sections are blanked and
          // onPrepareDialog hides them. trackInfoScrollY is reset so a new dialog opens at the
          // top.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isDifferentFromLastBad(audioItem.uri);
        }
      });
    }
  }

  /**
   * SHUFFLE only recolors the button and keeps whatever drawable it already shows. The other modes
   * reset the shuffle drawable and use the inactive color.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null) {
      switch (shuffleMode) {
      case SEQUENTIAL:
        shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;

      case SHUFFLE:
        shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
        shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Applies the mode to the activity's playlist and to the service's playlist, updates the icon,
   * stores the mode and shows a toast when given a non-empty message.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = shuffleMode;
      // After adoption, both references may be one playlist that was shuffled a few lines earlier.
      // The hasSameOrder check keeps it from being shuffled a second time.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !currentPlaylist.hasSameOrder(playlist))) {
        currentPlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    // Stored as the enum name that getShuffleMode reads back with valueOf. commit writes before
    // returning.
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor preferencesEditor = preferences.edit();
      if (preferencesEditor != null) {
        preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
        preferencesEditor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * ONE_TRACK uses its own repeat-one drawable. ALL_TRACKS shares the plain repeat drawable with
   * OFF, and the two differ only in color.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatImage != null) {
      switch (repeatMode) {
      case OFF:

        repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;

      case ONE_TRACK:
        repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;

      case ALL_TRACKS:
        repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
        repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, final String toastMessage) {
    if (audioService != null) {
      // The service gets the mode first, then the activity's playlist, which may be the same
      // object.
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor preferencesEditor = preferences.edit();
      if (preferencesEditor != null) {
        preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
        preferencesEditor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
    new android.support.v7.app.c.a(this)
        .b(message)
        .a(handler)
        .b(handler)
        .a(cancelHandler)
        .b()
        .show();
  }

  /**
   * True when the service holds a playlist matching ours, whether or not audio is playing at that
   * moment. This gates the seek bar, the prev and next routing and every AudioServiceReceiver
   * update.
   */
  private boolean isPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // The pause button shows only while audio is playing from this screen's playlist. Otherwise
    // the play button shows, so exactly one of the two is visible when both exist.
    boolean showPauseButton = isPlaying && isPlaylistPlaying();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPauseButton) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPauseButton) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean isCachedFileAvailable(String uri) {
    // Needs a connected cache service; the file path comes from the cache service for the given
    // uri.
    return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
  }

  private boolean isDifferentFromLastBad(String matchUri)
  {
    // A null uri counts as not different, and so does the uri stored after an empty metadata
    // result.
    return matchUri != null && !matchUri.equals(lastBadHtml);
  }

  private boolean canWriteSettings() {
    // Before API 23 no separate write-settings grant exists, so this returns true.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
        Settings.System.canWrite(this) : true;
  }

  private boolean hasTelephony() {
    boolean result = false;
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
    if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      result = true;
    }
    return result;
  }

  /**
   * Stores the request and shows a confirmation. The positive button opens the system
   * write-settings screen, and onActivityResult with code 50 then continues into
   * setSoundWithPermission. Any other answer clears the pending request.
   */
  private void requestWriteSettingsPermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingPosition = position;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case Dialog.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.mivorio.dev627090.app671081"));
          startActivityForResult(intent, 50);
          break;

        case Dialog.BUTTON_NEGATIVE:
        default:
          pendingRequestCode = -1;
          pendingPosition = -1;
          break;
        }
      }
    },
        new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingPosition = -1;
      }
    });
  }

  /**
   * Reuses one Toast, so a quick run of messages replaces the shown text instead of queuing
   * toasts. Null or empty text shows nothing.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private void applyThemeColors(int defaultColor) {
    // -1 means "no color given": the active color is then the text color of the toolbar theme, if
    // the theme attribute resolves.
    if (defaultColor == -1) {
      int toolbarThemeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeResourceId != 0) {
        activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResourceId));
      }
    } else {
      activeColor = defaultColor;
    }
    // The inactive color starts equal to the active one and is derived from it when a toolbar
    // theme exists. The shuffle and repeat buttons start inactive until updateShuffleIcon or
    // updateRepeatIcon recolor them.
    inactiveColor = activeColor;
    int toolbarThemeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeResourceId != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResourceId), activeColor);
    }

    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(activeColor);
    }

    TextView trackTime = (TextView) findViewById(R.id.time_current);
    if (trackTime != null) {
      trackTime.setTextColor(activeColor);
    }

    ImageView prevButton = (ImageView) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextButton = (ImageView) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(activeColor);
    }
  }

  /**
   * Checks in order: external storage mounted, playlist present, valid index. Then it refuses live
   * streams and refuses a ringtone on devices without telephony. Otherwise SetRingtoneService
   * receives the item, the playlist folder and the sound type.
   */
  private void setSound(int position, int soundType) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(soundType)), Toast.LENGTH_LONG).show();
          } else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
          } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(soundType)), Toast.LENGTH_LONG).show();
    }
  }


  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Moves the activity's playlist to position. If the adapter gives an item and the service
   * exists, it hands the playlist to the service and starts the play action for that index.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    // The item comes from the adapter, not the playlist. Without an adapter or item only the index
    // changes and nothing plays.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(position) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", position);
      startService(intent);
      // Clearing the cached title view makes the next updateSeekBar look it up again and write the
      // service's now-playing text.
      trackTitleView = null;
      // If not yet bound, it binds with the same play intent, and onServiceConnected refreshes the
      // seek bar. Otherwise the refresh happens here.
      if (!serviceBound) {
        serviceBindPending = true;
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Before onCreateOptionsMenu has made the refresh item, the request is only remembered and
   * applied once the menu exists.
   */
  private void showRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      refreshProgressPending = false;
    } else {
      refreshProgressPending = true;
    }
  }

  /**
   * Always clears the pending flag, so a spinner requested before the menu existed will not appear
   * later.
   */
  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    refreshProgressPending = false;
  }

  private void updateSeekBar() {
    // Looked up on every call because onStop clears the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The bar is enabled only while the service holds this screen's playlist; otherwise it is
      // disabled and left unchanged.
      if (audioService != null && isPlaylistPlaying()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is written only when the cached view was cleared, as by playTrack or onStop,
          // so a newer title from a broadcast is not overwritten.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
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
          // Each call made while playing posts another progressUpdater.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only drags by the user count. The label follows the drag even when another playlist
            // is playing, but a seek happens only for this screen's playlist.
            if (fromUser && audioService != null) {
              if (isPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position >= 0) {
      playTrack(position);
    }
  }

  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // The menu item id carries the position, so onContextItemSelected can find the track
        // again.
        menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, matching the check in setSound.
      if (showRingtoneOption && hasTelephony()) {
        menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (showNotificationOption) {
        menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmOption) {
        menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareOption) {
        menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
    // Returns from the write-settings screen. If access is now granted the storage permission step
    // follows; otherwise the pending request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // Go ahead with ringtone/alarm/notification
        if (pendingRequestCode != -1 && pendingPosition != -1) {
          setSoundWithPermission(pendingRequestCode, pendingPosition);
        }
      } else {
        pendingRequestCode = -1;
        pendingPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, returnIntent);
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int viewId = v.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          // Play hands the service this screen's playlist and its current index, or index 0 when
          // there is no playlist.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
          startService(intent);
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (viewId == R.id.prev) {
        // While the service plays this playlist, prev and next go to the service. Otherwise only
        // the local index moves and the list redraws to show it.
        if (isPlaylistPlaying()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
      } else if (viewId == R.id.next) {
        if (isPlaylistPlaying()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
      } else if (viewId == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Each tap moves to the next mode: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
        // toast each time.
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

  private void expandPlaylist() {
    // Publishes a fresh playlist built from the current modes as the manager's current playlist,
    // then asks the manager to expand it from the resource arrays. The manager replies with
    // PLAYLIST_EXPANDED or an ERROR, and the spinner shown here stays up until then.
    Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197495.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio197495_PlaylistManager.class);
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.playlistId = "Audio197495/playlist_671081_627090_197495";
    playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    playlistExpander.shuffleMode = getShuffleMode();
    playlistExpander.repeatMode = getRepeatMode();
    playlistExpander.ownerClassName = getClass().getName();
    Playlist newPlaylist = playlistExpander.build();
    Audio197495_PlaylistManager.setCurrentPlaylist(newPlaylist);
    intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID", R.array.Audio197495_track_files);
    intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio197495_track_titles);
    intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio197495_track_descriptions);
    intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio197495_track_types);
    intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    // The expanded playlist is saved to PLAYLIST_FILE, so the next requestPlaylistLoad can find
    // it.
    intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;
    // The item id is the playlist position set in onCreateTrackContextMenu. INVALID_POSITION, and
    // any group not listed below, fall through to the superclass.
    int position = item.getItemId();
    if (position != AdapterView.INVALID_POSITION) {
      handled = true;
      int groupId = item.getGroupId();
      switch (groupId) {
      // Remembers the track and shows the progress dialog; onPrepareDialog then starts the fetch
      // that fills the track-info dialog.
      case CONTEXT_MENU_GROUP_TRACK_INFO:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            trackInfoItem = audioItem;
            showDialog(DIALOG_PROGRESS);
          }
        }
        break;

      case CONTEXT_MENU_GROUP_RINGTONE:
        if (showRingtoneOption) {
          // Setting a sound may need two grants: write-settings access first, through
          // requestWriteSettingsPermission, then storage, through setSoundWithPermission.
          if (canWriteSettings()) {
            setSoundWithPermission(REQUEST_RINGTONE, position);
          } else {
            requestWriteSettingsPermission(REQUEST_RINGTONE, position);
          }
        }
        break;

      case CONTEXT_MENU_GROUP_NOTIFICATION:
        if (showNotificationOption) {
          if (canWriteSettings()) {
            setSoundWithPermission(REQUEST_NOTIFICATION, position);
          } else {
            requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
          }
        }
        break;

      case CONTEXT_MENU_GROUP_ALARM:
        if (showAlarmOption) {
          if (canWriteSettings()) {
            setSoundWithPermission(REQUEST_ALARM, position);
          } else {
            requestWriteSettingsPermission(REQUEST_ALARM, position);
          }
        }
        break;

      case CONTEXT_MENU_GROUP_SHARE:
        if (showShareOption) {
          Intent sendIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String body = getNowPlayingText(audioItem);
              // If the built text is empty, the app name fills the listening_to format instead.
              if (body.length() == 0) {
                body = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
              }
              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, body);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (sendIntent != null) {
            startActivity(sendIntent);
          }
        }
        break;

      case CONTEXT_MENU_GROUP_PLAY:
        playTrack(position);
        break;

      case CONTEXT_MENU_GROUP_PLAY_AGAIN:
        playTrack(position);
        break;

      case CONTEXT_MENU_GROUP_PAUSE:
        // Pause, stop and reset act on the service only when this position is the current track of
        // the playlist the service holds.
        if (audioService != null && playlist != null) {
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
        }
        break;

      case CONTEXT_MENU_GROUP_STOP:
        if (audioService != null && playlist != null) {
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
        }
        break;

      // For the current track, reset seeks the service to 0 and zeroes the cached progress. For
      // any other track only the cached progress is zeroed, which needs a connected cache service.
      // The list redraws whenever something changed.
      case CONTEXT_MENU_GROUP_RESET:
        if (audioService != null && playlist != null) {
          boolean updateTracks = false;
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(position), 0);
            }
            updateTracks = true;
          } else if (cacheService != null) {
            cacheService.setProgress(playlist.getUri(position), 0);
            updateTracks = true;
          }
          if (updateTracks) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case CONTEXT_MENU_GROUP_DOWNLOAD:
        // Downloads are only for downloadable, non-live items. Without a connected cache service
        // the request goes to AudioCacheService as an intent with AUTOPLAY false.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.download(audioItem.uri, false, false);
            } else {
              Intent intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;

      case CONTEXT_MENU_GROUP_DOWNLOAD_PLAY:
        // Same as a plain download except for autoplay, which is true here in both the direct call
        // and the intent.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.download(audioItem.uri, false, true);
            } else {
              Intent intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", true);
              startService(intent);
            }
          }
        }
        break;

      case CONTEXT_MENU_GROUP_DOWNLOAD_DELETE:
        // Delete needs no downloadable check and falls back to an intent when the cache service is
        // not connected.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(audioItem.uri);
            } else {
              Intent intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        break;

      case CONTEXT_MENU_GROUP_DOWNLOAD_FLUSH:
        // Cancelling a download works only through a connected cache service; there is no intent
        // fallback.
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;

      default:
        handled = false;
        break;
      }
    }
    if (!handled) {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio197495_activity_title);
    // The transport controls are inflated from a stub. If inflation gives no view the stub is
    // hidden, and the null checks below skip the missing buttons.
    ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID, ViewStub leaves the inflated root with the id from its own layout instead
      // of assigning a new one.
      musicControlsStub.setInflatedId(View.NO_ID);
      View inflatedView = musicControlsStub.inflate();
      if (inflatedView == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }
    // The play and pause fields are filled here and reused later by updatePlayPauseButtons.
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

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size lets RecyclerView skip a relayout of the list itself when adapter contents
    // change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameId == -1) {
      appNameId = AppStrings.getLabelId(this);
    }

    boolean isGettingTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch that was in progress, or a dialog that was showing, means track info must be
      // rebuilt after recreation.
      isGettingTrackInfo = trackInfoItem != null || showingTrackInfo;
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

      refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // onCreate starts with no refresh pending.
    pendingPlaylistRefresh = false;
    // If the manager is not already loading, the playlist is either requested or built here. If it
    // is loading, the broadcast delivers the result later.
    if (!Audio197495_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio197495_track_types, R.array.Audio197495_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;

        long maxAge = PLAYLIST_EXPIRY_MILLISECS;
        // A track-info restore asks for the stored playlist with maximum age 0 instead of one day.
        if (showingTrackInfo || isGettingTrackInfo) {
          maxAge = 0;
        }
        requestPlaylistLoad(maxAge);
      } else {
        // A playlist that cannot be expanded is built synchronously from the four resource arrays
        // with the stored modes, then shown at once.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio197495/playlist_671081_627090_197495";
        builder = builder.addTracks(this, R.array.Audio197495_track_files, R.array.Audio197495_track_titles, R.array.Audio197495_track_descriptions, R.array.Audio197495_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        refreshPlaylistView();
      }
    } else {
      // With a load in progress and no saved state, the expandable flag and refresh action are
      // recomputed from the arrays. After a recreation they come from the saved state.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio197495_track_types, R.array.Audio197495_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio197495_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      // The display rotation at creation time is recorded.
      rotation = display.getRotation();
    }

    // -1 derives colors from the toolbar theme; onToolbarSwatchReady may apply a refined color
    // later.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
    case DIALOG_PROGRESS:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Cancelling cancels the running fetch and removes the dialog, but only when a fetch exists.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog){
          if (trackInfoTask != null){
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            trackInfoItem = null;
            removeDialog(DIALOG_PROGRESS);
          }
        }
      });
      break;

    case DIALOG_TRACK_INFO:
      // The inflated view is kept in trackInfoView so onPrepareDialog can fill its sections each
      // time the dialog is shown.
      LayoutInflater layoutInflater = LayoutInflater.from(this);
      trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.c.a(this)
      .a()
      .a(trackInfoView)
      .a(new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Both the button and cancel clear the flag, so onSaveInstanceState no longer records
          // the dialog as open.
          showingTrackInfo = false;
        }
      })
      .a(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          showingTrackInfo = false;
        }
      }).b();
      break;

    default:
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share item is pinned to the action bar with its icon when sharing is enabled; otherwise
    // it is removed.
    if (showShareAction) {
      MenuItem actionShare = menu.findItem(R.id.share);
      if (actionShare != null) {
        actionShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (actionShare != null) {
          actionShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          actionShare.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item exists only for an expandable playlist. A spinner requested earlier is
    // applied now that the item exists.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshProgressPending) {
        showRefreshProgress();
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

    if (trackInfoTask != null){
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
    case R.id.share:
      String body = "";
      // While the service has a track, the text is its now-playing text, ignoring the no_track
      // placeholder, plus the uri when the item asks for it. Otherwise it uses the current item of
      // the local playlist.
      if (audioService != null && audioService.hasTrack()) {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
          body = getString(R.string.listening_to, title);
        }
        AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null) {
          if (audioItem.shouldShareUri()) {
            if (body.length() > 0) {
              body += " ";
            }
            body += audioItem.uri;
          }
        }
      } else if (playlist != null && playlist.getCurrentIndex() != AdapterView.INVALID_POSITION) {
        body = getNowPlayingText(playlist.getCurrentItem());
      }

      // An empty body falls back to the app name in the listening_to format.
      if (body.length() == 0) {
        body = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
      }
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, body);
      startActivity(sendIntent);
      break;

    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;

    case R.id.refresh:
      // Refresh first saves the list scroll position and playback state, then re-expands the
      // playlist from the manager.
      savePlaybackState();
      expandPlaylist();
      break;

    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      // The shuffle cases set handled to false, so the superclass sees the item as well after the
      // mode changes.
      handled = false;
      break;

    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;

    case R.id.repeat_mode_off:
      // Repeat entries apply only when a playlist exists; otherwise the superclass gets the item.
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      } else {
        handled = false;
      }
      break;

    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      } else {
        handled = false;
      }
      break;

    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      } else {
        handled = false;
      }
      break;

    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;
    default:
      handled = false;
      break;
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The list position and playback state are saved on every pause, so refreshPlaylistView can
    // restore the scroll later.
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * Runs on every showDialog. For DIALOG_TRACK_INFO it fills the sections from the track-info
   * fields. For DIALOG_PROGRESS it starts the fetch for trackInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
    case DIALOG_TRACK_INFO:
      // Nothing is filled unless the dialog is meant to be showing.
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView trackInfoTextView;
          View sectionHeading;
          View sectionLine;

          trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (trackInfoTextView != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              trackInfoTextView.setText(trackInfoTitle);
            } else {
              trackInfoTextView.setText(getString(R.string.track_has_no_title));
            }
          }

          sectionHeading = trackInfoView.findViewById(R.id.artist_heading);
          sectionLine = trackInfoView.findViewById(R.id.artist_line);
          trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          // Each section's heading, divider and text show together when its text is non-empty and
          // hide together otherwise; the album, year, stream and description sections follow the
          // same pattern.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (sectionHeading != null) {
              sectionHeading.setVisibility(View.VISIBLE);
            }
            if (sectionLine != null) {
              sectionLine.setVisibility(View.VISIBLE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setText(trackInfoArtist);
              trackInfoTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (sectionHeading != null) {
              sectionHeading.setVisibility(View.GONE);
            }
            if (sectionLine != null) {
              sectionLine.setVisibility(View.GONE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setVisibility(View.GONE);
            }
          }

          sectionHeading = trackInfoView.findViewById(R.id.album_heading);
          sectionLine = trackInfoView.findViewById(R.id.album_line);
          trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (sectionHeading != null) {
              sectionHeading.setVisibility(View.VISIBLE);
            }
            if (sectionLine != null) {
              sectionLine.setVisibility(View.VISIBLE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setText(trackInfoAlbum);
              trackInfoTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (sectionHeading != null) {
              sectionHeading.setVisibility(View.GONE);
            }
            if (sectionLine != null) {
              sectionLine.setVisibility(View.GONE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setVisibility(View.GONE);
            }
          }

          sectionHeading = trackInfoView.findViewById(R.id.year_heading);
          sectionLine = trackInfoView.findViewById(R.id.year_line);
          trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (sectionHeading != null) {
              sectionHeading.setVisibility(View.VISIBLE);
            }
            if (sectionLine != null) {
              sectionLine.setVisibility(View.VISIBLE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setText(trackInfoYear);
              trackInfoTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (sectionHeading != null) {
              sectionHeading.setVisibility(View.GONE);
            }
            if (sectionLine != null) {
              sectionLine.setVisibility(View.GONE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setVisibility(View.GONE);
            }
          }

          sectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          sectionLine = trackInfoView.findViewById(R.id.shoutcast_line);
          trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (sectionHeading != null) {
              sectionHeading.setVisibility(View.VISIBLE);
            }
            if (sectionLine != null) {
              sectionLine.setVisibility(View.VISIBLE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setText(trackInfoShoutcast);
              trackInfoTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (sectionHeading != null) {
              sectionHeading.setVisibility(View.GONE);
            }
            if (sectionLine != null) {
              sectionLine.setVisibility(View.GONE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setVisibility(View.GONE);
            }
          }

          sectionHeading = trackInfoView.findViewById(R.id.description_heading);
          sectionLine = trackInfoView.findViewById(R.id.description_line);
          trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (sectionHeading != null) {
              sectionHeading.setVisibility(View.VISIBLE);
            }
            if (sectionLine != null) {
              sectionLine.setVisibility(View.VISIBLE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setText(trackInfoDescription);
              trackInfoTextView.setVisibility(View.VISIBLE);

              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is restored in a posted runnable so it happens after the dialog lays
                // out its text; scrolling before layout would have no height to move through.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (sectionHeading != null) {
              sectionHeading.setVisibility(View.GONE);
            }
            if (sectionLine != null) {
              sectionLine.setVisibility(View.GONE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setVisibility(View.GONE);
            }
          }
        }
      }
      break;

    case DIALOG_PROGRESS:
      // The item is captured in a final local so the callbacks use the same track even after
      // trackInfoItem is cleared.
      final AudioItem audioItem = trackInfoItem;
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          // A live stream fetches stream metadata by uri, unless the same uri came back empty last
          // time. Then the dialog opens without fetching.
          if (isDifferentFromLastBad(audioItem.uri))
          {
            trackInfoItem = audioItem;
            MetadataFetchTask.LoadCallback listener = new MetadataFetchTask.LoadCallback() {
              @Override
              public void onError(String html, int errorCode) { }

              @Override
              public void onLoaded(TrackMetadata trackMetadata) {
                AudioItem fetchedItem = audioItem;
                trackInfoItem = null;
                trackInfoTask = null;

                // Records failure as the stream's uri and success as "". The finally block means
                // the dialog appears even if recording throws.
                try {
                  boolean gotMetadata = (trackMetadata != null && trackMetadata != TrackMetadata.empty());
                  if (!gotMetadata) {
                    lastBadHtml = fetchedItem.uri;
                  } else {
                    lastBadHtml = "";
                  }
                } finally {
                  showTrackInfo(fetchedItem, trackMetadata);
                }
              }
            };
            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
            trackInfoTask = metadataFetchTask;

            metadataFetchTask.execute(new String[] { audioItem.uri });
          } else {
            showTrackInfo(audioItem, TrackMetadata.empty());
          }
        } else {
          trackInfoItem = audioItem;

          // For files, one listener serves both the asset and the remote task. A non-null
          // TrackInfo counts as success, and the UI step is posted to the handler.
          TrackInfoListener listener = new TrackInfoListener() {
            @Override
            public void onTrackInfo(
                TrackInfo trackInfo) {
              AudioItem infoItem = audioItem;
              trackInfoTask = null;
              trackInfoItem = null;
              boolean success = false;
              if (trackInfo != null) {
                trackInfoTitle = trackInfo.title;
                trackInfoArtist = trackInfo.artist;
                trackInfoAlbum = trackInfo.album;
                trackInfoYear = trackInfo.year;
                trackInfoDescription = infoItem.description;
                // If the fetched title is empty, the playlist's title for the item is used.
                if (trackInfoTitle == null || trackInfoTitle.length() == 0){
                  trackInfoTitle = infoItem.title;
                }
                // Any returned info counts as success. Sections without text are hidden in the
                // dialog.
                success = true;
              }
              if (handler != null) {
                if (success) {
                  handler.post(new Runnable()
                  {
                    public void run()
                    {
                      removeDialog(DIALOG_PROGRESS);
                      showingTrackInfo = true;
                      showDialog(DIALOG_TRACK_INFO);
                    }
                  });
                } else {
                  handler.post(new Runnable()
                  {
                    public void run()
                    {
                      removeDialog(DIALOG_PROGRESS);
                      Toast.makeText(Audio197495.this, getString(R.string.track_info_failed), Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            }
          };

          // Asset tracks are read through an AssetFileDescriptor. The uri is prefixed with the
          // playlist folder and "/" when a folder is set, so "a.mp3" in folder "sounds" opens
          // "sounds/a.mp3".
          if (audioItem.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
            trackInfoTask = assetInfoTask;
            try {
              String assetName = audioItem.uri;
              if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) { assetName = playlist.folder + "/" + assetName; }
              AssetFileDescriptor afd = getAssets().openFd(assetName);
              assetInfoTask.execute(new AssetFileDescriptor[] { afd });
            } catch (IOException ex) {
              // If opening the asset fails, the pending fetch is dropped, the progress dialog is
              // removed and a failure toast shows.
              ex.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              if (handler != null)
              {
                handler.post(new Runnable()
                {
                  public void run()
                  {
                    removeDialog(DIALOG_PROGRESS);
                    Toast.makeText(Audio197495.this, getString(R.string.track_info_failed), Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          } else {
            // Any other file is read remotely from its uri.
            RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
            trackInfoTask = remoteTrackInfoTask;
            remoteTrackInfoTask.execute(new String[] { audioItem.uri });
          }
        }
      } else {
        // With no pending item, such as a progress dialog re-shown without one, the dialog closes
        // with a "no track info" toast.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_PROGRESS);
              Toast.makeText(Audio197495.this, getString(R.string.no_track_info), Toast.LENGTH_LONG).show();
            }
          });
        }
      }
      break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Marks the stored shuffle and repeat modes as checked in their submenus each time the menu
    // opens.
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        MenuItem menuitem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (menuitem != null) {
          menuitem.setChecked(true);
        }
      }
    }
    MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeMenuItem != null) {
      SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
      if (repeatModeMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int whichId;
        switch (repeatMode) {
        case OFF:
          whichId = R.id.repeat_mode_off;
          break;

        case ONE_TRACK:
          whichId = R.id.repeat_mode_single;
          break;

        case ALL_TRACKS:
          whichId = R.id.repeat_mode_all;
          break;

        default:
          whichId = R.id.repeat_mode_off;
          break;
        }
        MenuItem menuitem = repeatModeMenu.findItem(whichId);
        if (menuitem != null) {
          menuitem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Each sound request sets its sound only when the first result is a grant; an empty result
    // array counts as a refusal.
    switch (requestCode) {
    case REQUEST_RINGTONE:
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case REQUEST_NOTIFICATION:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case REQUEST_ALARM:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // The pending request is cleared in every case, including codes passed to the superclass.
    pendingRequestCode = -1;
    pendingPosition = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only an expandable playlist is refreshed on restart. A manager status of EXPANDED
    // re-expands, SAVED reloads with the one-day age, and other statuses do nothing.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio197495_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        requestPlaylistLoad(PLAYLIST_EXPIRY_MILLISECS);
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
    // Marks that the instance is being retained for a configuration change; onPause sets it back
    // to false.
    retainingInstance  = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // Written only while a fetch is pending, so after recreation a missing key means no fetch to
    // resume.
    if (trackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);

    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view only while it is open; otherwise the
    // last stored value is kept.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Read fresh on each start.
    playerType = PodcastPreferences.getPlayerType(this);

    // serviceBindPending stops a second bind while the first connection is still on its way. It is
    // cleared again in onStop when the binding is undone.
    if (!serviceBound && !serviceBindPending) {
      serviceBindPending = true;
      // Binds the SoundboardService with the START action. The ServiceConnection casts whatever
      // binder arrives, so this service must return a ServiceBinder.
      Intent intent = new Intent("com.mivorio.dev627090.app671081.audio.action.START", null, this, SoundboardService.class);
      intent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null. onStop unregisters it and nulls the
    // field, so start and stop stay paired.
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

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev627090.app671081.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.Audio197495.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev627090.app671081.Audio197495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev627090.app671081.Audio197495.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev627090.app671081.Audio197495.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev627090.app671081.Audio197495.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Brings the seek bar up to date if the service is already connected.
    updateSeekBar();
  }

  @Override protected void onStop() {
    super.onStop();
    // Asks the manager to save an expandable playlist, unless a save is already running.
    if (playlistExpandable) {
      if (!Audio197495_PlaylistManager.isSaving(this)) {
        requestPlaylistSave();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // A binding that is established or still pending is undone. The cached seek bar and title
    // views are cleared below so the next updateSeekBar and setTrackTitle look them up again.
    if (serviceBound || serviceBindPending) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBindPending = false;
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
    // onServiceConnected starts the blink again after a restart if still paused.
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    // The time label is forced visible in case the blink left it hidden.
    if (currentTimeView != null) {
      currentTimeView.setVisibility(View.VISIBLE);
    }
    // Both cached views are dropped so the next updateSeekBar and setTrackTitle look them up
    // again.
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int defaultColor, int refinedColor) {
    // -1 means no swatch color, so the control bar keeps its background. The icon colors are
    // applied again either way, and applyThemeColors treats a -1 refined color as "use the theme".
    if (defaultColor != -1) {
      toolbarColor = defaultColor;

      LinearLayout transportControls = (LinearLayout) findViewById(R.id.music_controls);
      if (transportControls != null) {
        transportControls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(refinedColor);
  }

  @Override
  protected void onUserLeaveHint() {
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Every service broadcast is ignored unless the service holds this screen's playlist.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlaylistPlaying()) {
        if ("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.STATE");
          intent.getIntExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
          // The STATE extra must be the exact name of a PlaybackState constant for valueOf.
          switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            // Preparing shows the new track's title and a pause button right away, stops the blink
            // and resets the time to 0:00.
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          case Stopped:
            // Stopped looks up the seek bar if needed, resets it and the time, shows the play
            // button and stops the blink.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // A real title is cleared to empty when playback stops, but the no_track placeholder
            // is kept.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;

          case Paused:
            updatePlayPauseButtons(false);
            // Paused starts the blinking time; the other states stop it and restore visibility.
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;

          default:
            break;
          }
          // After any state change the list redraws so the rows can reflect the new state.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED".equals(action)) {
          // A position broadcast moves the bar and label only if the bar is currently cached.
          if (seekBar != null) {
            int position = intent.getIntExtra("com.mivorio.dev627090.app671081.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        } else if ("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String statusUpdate = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.NOW_PLAYING_TEXT");
          // An empty now-playing text becomes the no_track string.
          if (statusUpdate == null || statusUpdate.length() == 0) {
            statusUpdate = getString(R.string.no_track);
          } else {
            // While stopped, non-empty text is replaced by "" when a real title is shown, which
            // matches the blanking done for the Stopped state.
            if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                statusUpdate = "";
              }
            }
          }
          setTrackTitle(statusUpdate);
        } else if ("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.mivorio.dev627090.app671081.broadcast.ERROR".equals(action)) {
          String message = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.ERROR_MESSAGE");
          // A service error replaces the title with its message.
          if (message != null) {
            setTrackTitle(message);
          }
        }
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev627090.app671081.Audio197495.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the playlist is replaced. The service takes the new playlist only if it
        // had none or held the one being replaced, so a service playing something else keeps it.
        boolean needRefresh = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio197495_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          // The new playlist takes the stored modes, because the manager's copy does not carry the
          // user's latest choice.
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist);
          refreshPlaylistView();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // The loaded playlist is saved again straight away, through the manager.
          requestPlaylistSave();

          if (needRefresh) {
            // This runs only when needRefresh is true, which needs audioService to be non-null.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updateSeekBar();

          // If the service was already paused on this playlist, the blinking time resumes.
          if (audioService != null && isPlaylistPlaying()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      }
      else if ("com.mivorio.dev627090.app671081.Audio197495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved playlist exists, so one is expanded from the resource arrays.
        expandPlaylist();
      }
      else if ("com.mivorio.dev627090.app671081.Audio197495.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same as the loaded case, except no save is requested, since expandPlaylist asked the
        // manager to save after expanding, and the spinner is removed at the end.
        boolean needRefresh = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio197495_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist);
          refreshPlaylistView();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (needRefresh) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        hideRefreshProgress();
      }

      else if ("com.mivorio.dev627090.app671081.Audio197495.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev627090.app671081.Audio197495.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS");
        if (status != null) {
          // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has an
          // effect: it removes the spinner that expandPlaylist showed.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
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

  /**
   * Reconciles cache entries with what exists on disk and with what the service is playing, off
   * the main thread, then redraws the list if anything changed.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object>
  {
    /**
     * Must be set before execute; doInBackground reads the activity's playlist and both services
     * through it.
     */
    Audio197495 audioActivity;

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final Object doInBackground(Object... args)
    {
      boolean hadChange = false;
      if (audioActivity.playlist != null && audioActivity.cacheService != null)
      {
        // Both cache settings are read once per run.
        boolean cachingEnabled = CacheSettings.isCachingEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (audioActivity.audioService != null)
        {
          // "Playing" here means the service holds this playlist. With no match, the empty item
          // stands in and no entry is treated as the playing item.
          boolean isPlaying = audioActivity.playlist.matches(audioActivity.audioService.getPlaylist());
          AudioItem playingItem = isPlaying ? audioActivity.audioService.getCurrentItem() : AudioItem.empty();
          int i = 0, count = audioActivity.playlist.size();
          for (; i < count && !isCancelled(); ++i)
          {
            AudioItem item = audioActivity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              // Each entry is checked for cancellation before the next item, so cancel in onStop
              // ends the loop early.
              boolean isPlayingItem = item.isSameAs(playingItem);
              if (audioActivity.cacheService.hasItem(uri))
              {
                CacheItem cacheItem = audioActivity.cacheService.getItem(uri);
                // The downloaded flag is kept only when caching is enabled and the cached file
                // exists; in every other case it is cleared.
                if (cacheItem.downloaded && !(cachingEnabled && audioActivity.isCachedFileAvailable(uri)))
                {
                  audioActivity.cacheService.setDownloaded(uri, false);
                  hadChange = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // With auto-download on, a QUEUED downloadable non-live item is sent to download.
                // Otherwise an entry still marked PLAYING or STREAMING that is not the current
                // item of a matching playlist becomes STOPPED.
                if (autoDownload && status == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLiveStream())
                  {
                    audioActivity.cacheService.download(item.uri, false, false);
                  }
                }
                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isPlaying || !isPlayingItem))
                {
                  audioActivity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  hadChange = true;
                }
              }
              // The current item's status follows the service: STREAMING or PLAYING while playing,
              // depending on isStreaming, and PAUSED while paused. Any other state leaves it
              // unchanged.
              if (isPlaying && isPlayingItem)
              {
                if (audioActivity.audioService.isPlaying())
                {
                  if (audioActivity.audioService.isStreaming())
                  {
                    audioActivity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    hadChange = true;
                  }
                  else
                  {
                    audioActivity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    hadChange = true;
                  }
                }
                else if (audioActivity.audioService.isPaused())
                {
                  audioActivity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  hadChange = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a service only the downloaded flags are checked, using the same rule as above.
          int i = 0, count = audioActivity.playlist.size();
          for (; i < count && !isCancelled(); ++i)
          {
            AudioItem item = audioActivity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (audioActivity.cacheService.hasItem(uri) && audioActivity.cacheService.getItem(uri).downloaded
                  && !(cachingEnabled && audioActivity.isCachedFileAvailable(uri)))
              {
                audioActivity.cacheService.setDownloaded(uri, false);
                hadChange = true;
              }
            }
          }
        }
      }
      return new Boolean(hadChange);
    }

    /**
     * The adapter redraws only when the run was not cancelled, something changed and the list
     * still exists.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean hadChange = (Boolean) result;
      if (!isCancelled() && hadChange && audioActivity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = audioActivity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * The stored name wins, and OFF is the default when none is stored. The playlist, service and
   * OFF fallbacks apply only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
    if (preferences != null) {
      // valueOf throws for a stored name that is not a RepeatMode constant.
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

  /**
   * Same lookup as getRepeatMode, for the "PLAYLIST_MODE" key with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
    if (preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

  /**
   * Before the service gets newPlaylist, moves newPlaylist's current index to the track the
   * service is on and copies the service's playback state into it. If the service holds an
   * unrelated playlist, it returns without handing anything over.
   */
  private void syncPlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist audioServicePlaylist = audioService.getPlaylist();
      if (audioServicePlaylist != null) {
        Playlist.ensureLoaded();
        // Callers set playlist to newPlaylist first, so this compares the service's playlist with
        // the new one; when they are equal no index work is needed.
        if (!audioServicePlaylist.equals(playlist)) {
          if (!audioServicePlaylist.matches(newPlaylist)) {
            return;
          }
          // The service's own index is trusted only if it points at the item the service is
          // actually playing. Otherwise the current item is looked up in newPlaylist, first as an
          // item, then by uri. With no current item the index becomes -1.
          int pos = audioServicePlaylist.getCurrentIndex();
          // For example, a service at index 3 whose item there is the one playing keeps pos 3. If
          // the item differs and it is found at 5 in newPlaylist, pos becomes 5. An invalid pos
          // leaves newPlaylist's index as it was.
          if (pos == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(pos), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              pos = newPlaylist.indexOf(item);
              if (pos == -1) {
                pos = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              pos = -1;
            }
          }
          if (newPlaylist.isValidIndex(pos)) {
            newPlaylist.setCurrentIndex(pos);
          }
        }
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // The service takes newPlaylist and its resume position is reset, even when the service had
      // no playlist before.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  private void setTrackTitle(String text) {
    // Stored even when the view is missing, so the text survives recreation through
    // onSaveInstanceState.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void refreshPlaylistView() {
    // The adapter is created on the first call and gets the new playlist on later calls. The
    // scroll position saved by savePlaybackState is then restored.
    if (recyclerView != null) {
      if (recyclerView.getAdapter() != null) {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      } else {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio197495));
      }

      // getPreferences is the activity's own file, the one savePlaybackState writes "listIndex"
      // to. If nothing is stored, the list scrolls to 0.
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        int listIndex = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      // A pending refresh starts the first track if the service is stopped, or paused on a
      // different playlist, and is cleared either way.
      if (pendingPlaylistRefresh && playlist != null && audioService != null) {
        boolean sameId = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameId)) {
          playTrack(0);
        }
        pendingPlaylistRefresh = false;
      }
    }
  }

  private void savePlaybackState() {
    if (layoutManager != null) {
      // The first fully visible row is stored; if none is fully visible, 0 is stored.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        if (preferencesEditor != null) {
          preferencesEditor.putInt("listIndex", listIndex);
          // The playback state and current index are written only when a playlist exists.
          if (playlist != null) {
            preferencesEditor.putString("playerState", playlist.playbackState.name());
            preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          preferencesEditor.commit();
        }
      }
    }
  }

  private void requestPlaylistSave() {
    Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197495.PlaylistManager.action.SAVE", null, this, Audio197495_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    // The manager saves whatever it holds as its current playlist, so the activity's playlist is
    // published to it just before the SAVE action starts.
    Audio197495_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

}
