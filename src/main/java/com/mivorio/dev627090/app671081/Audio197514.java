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
 * Implements the adapter's row-click and context-menu callbacks, so the PlaylistAdapter created in
 * updatePlaylistView reports taps and long-presses back to this activity, which reads the row
 * position from them.
 */
public class Audio197514 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one helper serves every instance; isParentReachable delegates to it.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
    /**
     * Holds the last swatch colour from onToolbarSwatchReady; it is painted on the music controls
     * strip.
     */
    private int toolbarColor;
    /**
     * These view references are filled lazily by findViewById in the setters that use them; onStop
     * nulls trackTitleView and seekBar so they are looked up again after the activity restarts.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Assigned in onCreate before anything else reads it; playTrack, the receivers and the
     * context-menu handlers call getAdapter on it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    /**
     * True when the track resource arrays describe a playlist that the playlist manager must
     * expand; it decides whether onRestart reloads and onStop saves, and it survives recreation
     * through the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first of onServiceConnected or updatePlaylistView that finds both a playlist
     * and a service starts track 0 and clears the flag; updatePlaylistView additionally requires
     * the service to be stopped, or paused on another playlist.
     */
    private boolean refreshOnResume;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private AudioServiceReceiver audioReceiver;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set when
     * the playlist is expandable and is kept in the instance state.
     */
    private boolean needRefresh;
    private AudioService audioService;
    /**
     * Set only by onServiceConnected; onServiceDisconnected and onStop clear it, while the
     * audioService reference itself is dropped only in onDestroy.
     */
    private boolean serviceBound = false;
    private Playlist playlist;
    private AudioCacheLoader cacheMonitor;
    /**
     * Resource id of the app label, -1 until onCreate fetches it; the share actions use it for
     * fallback text when no track text is available.
     */
    int appNameId = -1;
    /**
     * Holds the ringtone action waiting for permission: 1 ringtone, 2 notification sound, 3 alarm,
     * -1 none. It outlives the trip through the system write-settings screen so onActivityResult
     * can go on to the storage permission.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist position picked from the context menu (the menu item id); it is handed to
     * setRingtone as playPosition. -1 means no request is pending.
     */
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyControlColors; primaryColor tints play, pause, skip
     * buttons, texts and active indicators, iconColor tints inactive indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    /**
     * Set before bindService is called so onStart does not bind a second time while a connection
     * is pending, and so onStop unbinds even if onServiceConnected never ran.
     */
    private boolean bindRequested = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * These feature switches all start true; they gate which entries onCreateTrackContextMenu adds
     * and whether onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    // Track info
    private View trackInfoView;
    /**
     * Records a refresh spinner that was requested before the refresh menu item existed;
     * onCreateOptionsMenu shows it once the item is created, and the value survives recreation
     * under StartProgressWhenActionReady.
     */
    private boolean progressActive;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Last text passed to setStatusText, kept even when no view exists so it can be saved; the
     * Stopped handling compares it with the no_track string to decide whether to blank the line.
     */
    private String statusText;
    /**
     * Scroll offset of the description scroll view in the track info dialog, captured in
     * onSaveInstanceState and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2; setTrackInfo fills them, onPrepareDialog shows a section only when
     * its text is non-empty, and onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being looked up while progress dialog 3 is up; showTrackInfo
     * clears it, and onSaveInstanceState stores it so a recreated activity knows a lookup was in
     * progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task; cancelling dialog 3 or destroying the activity cancels and clears
     * it, and the stream metadata callback treats a null task as cancelled.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last stream whose metadata fetch failed with anything but a connection error;
     * isNewHtml returns false for it, so the next info request for that stream shows empty
     * metadata at once instead of fetching again.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private MenuItem refreshMenuItem;
    private CacheSyncTask cacheSyncTask;
    /**
     * Visibility phase of the blinking time; each blinker tick applies it and then flips it.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Flashes the current time while playback is paused: each tick makes currentTimeView visible
     * or invisible in turn. stopBlinking forces it visible again because a stop can land on an
     * invisible phase.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service position once a second and reposts itself only while the service reports
     * playing, so a pause ends the chain and updateSeekBar restarts it. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Request code for the system write-settings screen; onActivityResult matches it, and it
     * cannot collide with the permission request codes 1 to 3.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Builds share text for an item as the listening_to string around "title (artist, album,
     * year)" plus the uri when the item asks for it. With no title the uri alone is used, and a
     * null item passes an empty string to the format.
     */
    private String buildTitleText(AudioItem audioItem) {
        String title = "";

        if (audioItem != null) {
            title = audioItem.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                // Parentheses appear only when one of the three parts is present; the parts keep
                // artist, album, year order and missing ones are skipped with their commas.
                // Example: title "A", no artist, album "B", year "1999" gives "A (B, 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " ("; // (space, open paren)

                    if (haveArtist) {
                        title = title + artist;

                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    }
                    else {
                        if (haveAlbum) {
                            title = title + album;

                            if (haveYear) {
                                title = title + ", " + year;
                            }
                        }
                        else {
                            if (haveYear) {
                                title = title + year;
                            }
                        }
                    }

                    title = title + ")";
                }

                // The uri is appended after a space only on the titled path; an untitled item
                // already shows the uri itself.
                if (audioItem.shouldShareUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + audioItem.uri;
                }
            }
            else {
                // Without a title the metadata is ignored, and an item with neither title nor uri
                // contributes an empty string.
                if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                    title = audioItem.uri;
                }
                else {
                    title = "";
                }
            }
        }

        // Every path, including a null item, ends here, so the result is always the listening_to
        // string with the built text inserted.
        title = getString(R.string.listening_to, title);

        return title;
    }

    /**
     * Records the request, then either explains and asks, asks directly, or, when storage access
     * is already granted, runs setRingtone at once. The request code doubles as the ringtone type:
     * 1 ringtone, 2 notification, 3 alarm.
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the platform wants a rationale, the dialog's positive answer asks for the
            // permission with the stored code; a negative answer or cancelling clears the pending
            // pair so no stale request survives. The grant result arrives in
            // onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio197514.this,
                                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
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
            else {
                // The request code travels with the permission request so
                // onRequestPermissionsResult can map it back to a ringtone type.
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Permission already held: dispatch immediately. A code outside 1 to 3 does nothing
            // here, but the pending pair is still cleared below.
            switch (requestCode) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Both callers pass a click listener that acts only on a positive answer and a cancel
     * listener, and both listeners reset the pending request otherwise.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.c.a(this).b(message).a(onClickListener).b(onClickListener).a(onCancelListener).b().show();
    }

    /**
     * Registered in onStart and unregistered in onStop for the two SetRingtoneService result
     * actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev627090.app671081.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED adopts the manager's playlist, restores the
     * playing position and saves it; NOT_LOADED falls back to expanding from resources; EXPANDED
     * adopts without saving and hides the spinner; ERROR hides the spinner only for an expansion
     * failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev627090.app671081.Audio197514.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced, so it compares the service playlist with
                // the old playlist: the new one is handed to the service only if the service was
                // empty or was playing ours.
                boolean playPlaylist = false;

                // If our playlist and the service playlist are the "same"...
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
                        playPlaylist = true;
                    }
                }

                // Read from preferences before the swap so the new playlist carries the user's
                // shuffle and repeat choices rather than those it was built with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio197514_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The field already holds the new playlist here, so inside
                    // restorePlaylistPosition the comparison with the service playlist is made
                    // against the new instance.
                    restorePlaylistPosition(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Publishes the adopted playlist to the manager and asks it to write the JSON
                    // file.
                    savePlaylist();

                    // startIndex is reset to 0 wherever the service receives a playlist from this
                    // activity.
                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Restores the paused-time blinking, which is otherwise started only by a
                    // Paused broadcast or by onServiceConnected.
                    if (audioService != null) {
                        if (isOurPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev627090.app671081.Audio197514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager found no saved playlist, so it is built from the resource arrays;
                // expandPlaylist also shows the refresh spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev627090.app671081.Audio197514.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playPlaylist = false;

                // If our playlist and the service playlist are the "same"...
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
                        playPlaylist = true;
                    }
                }

                // Same adoption as PLAYLIST_LOADED but without savePlaylist, since expandPlaylist
                // already asked the manager to save after expanding.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio197514_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restorePlaylistPosition(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Hidden even when the manager returned no playlist, so the spinner never outlives
                // the expansion.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev627090.app671081.Audio197514.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            }
            else if ("com.mivorio.dev627090.app671081.Audio197514.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    /**
     * Receives playback broadcasts from the audio service. Every action is ignored unless a
     * service is bound and its playlist matches ours, so playback on another screen leaves this
     * one untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // If the player is not for us
            if (isOurPlaylist() == false) {
                return;
            }

            if ("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must carry the name of an AudioService.PlaybackState constant
                // for valueOf to resolve it.
                String playbackStateStr = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.STATE");
                intent.getIntExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateStr);

                switch (playbackState) {
                    // Preparing shows the pause button and resets progress to 0:00 before the
                    // service reports a position; the status line takes the service's now-playing
                    // text.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;

                    // updateSeekBar re-reads duration and position and restarts the once-a-second
                    // polling that a pause had ended.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    // Stopped keeps the no_track message but blanks any other status, so the title
                    // of a stopped track does not linger.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null) {
                            if (statusText.equals(getString(R.string.no_track)) == false) {
                                setStatusText("");
                            }
                        }
                        break;

                    default:
                        break;
                }

                // Rows are rebound after any state change so the list reflects the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED".equals(action)) {
                // The service pushes a new position, for example after a seek; the seek bar and
                // time text follow it even while polling is off.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev627090.app671081.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes the no_track string; non-empty text is blanked
                // while the service is stopped and the line does not already show no_track,
                // matching the Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (statusText.equals(getString(R.string.no_track)) == false) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }

                setStatusText(nowPlayingText);
            }
            else if ("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev627090.app671081.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the status line; a missing message leaves
                // it unchanged.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.ERROR_MESSAGE");

                if (nowPlayingText != null) {
                    setStatusText(nowPlayingText);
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
     * Asks the manager to load the saved JSON playlist, passing maxAgeMillis under the MAX_AGE
     * extra; onCreate passes 0 when track info is shown or pending and otherwise 86,400,000 ms
     * (1000 × 60 × 60 × 24, one day), the value onRestart also uses. The reply arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void refreshPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.mivorio.dev627090.app671081.Audio197514.PlaylistManager.action.LOAD", null, this,
                Audio197514_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197514_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * Connects to the player service bound in onStart or playTrack; the service object is taken
     * from the binder's serviceReference.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            if (isOurPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Adopt the service playlist when it matches ours, otherwise hand ours to the service
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Only reached when both a playlist and a service exist, so playTrack(0) can send
                // its intent.
                if (refreshOnResume) {
                    playTrack(0);
                    refreshOnResume = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Publishes a playlist built with id, modes and owner but without tracks, then asks the
     * manager to fill it from the four resource arrays and save it to the JSON file. The playlist
     * is stored before the intent is sent; the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev627090.app671081.Audio197514.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio197514_PlaylistManager.class);
        // Set up playlist builder to collect the audio tracks
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio197514/playlist_671081_627090_197514";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio197514_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        playlistIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio197514_track_files);
        playlistIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio197514_track_titles);
        playlistIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio197514_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio197514_track_types);
        playlistIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197514_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // The spinner is hidden again by the EXPANDED or ERROR_EXPANDING broadcast, or by onStop.
        showRefreshProgress();
    }

    /**
     * On connect, selects the cache file used by this screen; on disconnect, clears the bound flag
     * and cacheMonitor.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("Audio197514_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    /**
     * Reconciles cache entries with the playlist and playback state on a background thread; the
     * activity field must be assigned before execute. doInBackground returns a Boolean telling
     * whether any entry changed, and onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio197514 activity;

        @Override
        protected final Object doInBackground(Object[] sources) {
            boolean changed;

            if (activity.playlist != null && activity.cacheService != null) {
                // Clean up and resume caching
                boolean pruneCache = CacheSettings.isCachingEnabled();
                boolean resumeCaching = CacheSettings.isAutoDownloadEnabled();

                // If playing from a playlist service
                if (activity.audioService != null) {
                    // The service's current item counts as active only when the service plays our
                    // playlist; otherwise AudioItem.empty() is compared against each row.
                    boolean usingServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem item = usingServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    changed = false;
                    // The cancellation check in the loop condition lets onStop's cancel(true) end
                    // the scan between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isActiveItem = audioItem.isSameAs(item);

                            // If the item is cached...
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                                // A downloaded flag is cleared unless caching is enabled and the
                                // file exists on disk. Example: with caching disabled every
                                // downloaded entry is marked not downloaded, even when its file is
                                // still present.
                                if (cacheItem.downloaded && !(pruneCache && activity.isTrackFileCached(fromUri))) {
                                    activity.cacheService.setDownloaded(fromUri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState currentState = cacheItem.state;

                                // With auto-download on, a QUEUED entry restarts its download, but
                                // only for downloadable items that are not live streams.
                                if (resumeCaching && currentState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                // If the item was PLAYING or STREAMING but not the active item then set to 'stopped'...
                                else if ((currentState == CacheItem.CacheState.PLAYING
                                        || currentState == CacheItem.CacheState.STREAMING)
                                        && (!usingServicePlaylist || !isActiveItem)) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Ensure that actively playing or streaming items have their state saved...
                            if (usingServicePlaylist && isActiveItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                // If not playing from a service...
                else {
                    // Without a service only the downloaded flags are reconciled; playback states
                    // are left alone.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;

                            if (activity.cacheService.hasItem(fromUri) && activity.cacheService.getItem(fromUri).downloaded
                                    && !(pruneCache && activity.isTrackFileCached(fromUri))) {
                                activity.cacheService.setDownloaded(fromUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }

            // Reports whether any entry changed, so the UI thread refreshes only when needed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changedResult) {
            boolean changed = ((Boolean) changedResult).booleanValue();

            // Refresh the display if necessary
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    /**
     * False when no cache service is connected or the uri is null or empty; otherwise checks that
     * the file at the cache path for the uri exists.
     */
    private boolean isTrackFileCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Carries the service's current track over to a newly loaded playlist and then hands that
     * playlist to the service. When the service playlist equals the current field only the
     * playback state is copied; when it does not match the new playlist the method returns without
     * touching the service.
     */
    private void restorePlaylistPosition(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service index is trusted only if the item there is the service's current
                    // item; otherwise the item is searched in the new playlist, first as an item
                    // and then by uri. Example: service index 4 holds another item, the current
                    // item's uri sits at 7 in the new list, so 7 is used.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copied whenever the service has a playlist, including the equals case where no
                // index is moved.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist, so the service always ends up holding
            // the new one unless the early return fired.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Stores the text before touching the view so it is saved in the instance state even when the
     * title view is not yet available.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
     * row saved by saveListPosition in this activity's private preferences (0 when none is saved).
     */
    private void updatePlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio197514));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Autostarts track 0 only when the service is stopped, or paused on a different
            // playlist, so a paused track of ours is not restarted.
            if (refreshOnResume && playlist != null && audioService != null) {
                boolean servicePlaylistSame = playlist.matches(audioService.getPlaylist());

                // Start playing if the service is stopped, or paused on a different playlist
                if (audioService.isStopped() || (audioService.isPaused() && servicePlaylistSame == false)) {
                    playTrack(0);
                }

                refreshOnResume = false;
            }
        }
    }

    /**
     * Moves the playlist cursor, then takes the item from the adapter; without an adapter or an
     * item at that position nothing is sent. The service gets our playlist and a play intent
     * carrying the index, and is bound with that intent when no connection exists yet.
     */
    private void playTrack(int playPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(playPosition);
        }

        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem audioItem = adapter != null ? adapter.getItem(playPosition) : null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", playPosition);
                startService(playIntent);
                // Clearing the view reference makes the next updateSeekBar, whose status update
                // runs only when trackTitleView is null, rewrite the status line with the new
                // now-playing text.
                trackTitleView = null;

                if (serviceBound == false) {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * The value stored under REPEAT_MODE in the shared AudioActivity preferences wins, with OFF
     * when nothing is stored; the playlist, then the service, then OFF are used only if the
     * preference lookup yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Icon shape tells one-track from all-tracks repeat and colour tells on from off: OFF uses the
     * plain icon in iconColor, ONE_TRACK the repeat-one icon in primaryColor, ALL_TRACKS the plain
     * icon in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator and persists
     * it with commit, which writes synchronously; the menu path passes a null message, so only the
     * button path shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Keeps one Toast instance and changes its text, so repeated toggles reuse it instead of
     * creating a new one each time; empty or null messages show nothing.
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
     * Same lookup as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the stored
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * SHUFFLE only recolours the indicator with primaryColor and keeps the current drawable; the
     * other modes also reset the drawable to the shuffle icon in iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Turning shuffle on reshuffles the local playlist; the service playlist is reshuffled only
     * when its order differs from ours, so a shared instance is not shuffled twice. Turning it off
     * just records the mode in both playlists and the preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (servicePlaylist.hasSameOrder(playlist) == false) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (the layout manager
     * returns -1), together with the playlist's playback state name and current index, in this
     * activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Acquire the last seen item position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    /**
     * False when either the service or the playlist is missing; otherwise the service playlist
     * must match ours.
     */
    private boolean isOurPlaylist() {
        return (audioService != null && playlist != null) ? playlist.matches(audioService.getPlaylist()) : false;
    }

    private void setCurrentTime(String title) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(title);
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
     * The pause button shows only while playing our playlist; the play button shows in every other
     * case, so exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isOurPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A colour of -1 derives primaryColor from the toolbar theme's text colour and keeps the
     * previous value when no toolbar theme is set. iconColor is the theme's inactive variant of
     * primaryColor, or primaryColor itself without a theme; play, pause, skip buttons and texts
     * get primaryColor, the shuffle and repeat indicators iconColor.
     */
    private void applyControlColors(int rgb) {
        if (rgb == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            primaryColor = rgb;
        }

        iconColor = primaryColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView ctView = (TextView) findViewById(R.id.time_current);
        if (ctView != null) {
            ctView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView ttView = (TextView) findViewById(R.id.time_total);
        if (ttView != null) {
            ttView.setTextColor(primaryColor);
        }
    }

    /**
     * The manager reads the playlist published through setCurrentPlaylist and writes it to the
     * same JSON file that refreshPlaylist loads.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev627090.app671081.Audio197514.PlaylistManager.action.SAVE", null, this,
                Audio197514_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197514_playlist.json");
        Audio197514_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The time is forced visible after stopping because the last tick may have hidden it.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike updateSeekBar, this does not touch the enabled state or the maximum.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException, and the callers here pass only the three ringtone constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeStr = null;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeStr = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeStr = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeStr = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeStr;
    }

    /**
     * Before API 23 (Marshmallow) writing system settings needs no runtime grant, so the result is
     * true; from API 23 it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Stores the request and always shows an explanation first; a positive answer opens the system
     * write-settings screen for this package with request code 50, whose result onActivityResult
     * turns into the storage-permission step. Any other answer, or cancelling, clears the stored
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev627090.app671081"));
                                startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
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
     * True when no TelephonyManager is available or it reports any phone type other than
     * PHONE_TYPE_NONE, so a device is treated as non-phone only when telephony explicitly reports
     * none.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone is not being set on a non-phone; each failure
     * shows a long toast. Only when all pass is SetRingtoneService started with the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int playPosition, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(playPosition) ? playlist.getItem(playPosition) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (isPhone() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With real metadata the title gets the song title after a blank line, for example "A" and
     * song "B" give "A", an empty line, then "B", and the stream block lists online status,
     * current and unique listeners, peak, maximum and bitrate on separate lines. Null or the
     * shared empty metadata leaves the title alone and the stream block empty.
     */
    private void setTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");

            if (trackMetadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newline + newline +
                        trackMetadata.getSongTitle();
            }
            else {
                trackInfoTitle = audioItem.title;
            }

            trackInfoShoutcast = ((trackMetadata.online != 0) ? getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline))
                    + newline + getString(R.string.metadata_current_listeners, trackMetadata.currentListeners,
                    trackMetadata.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared here, so onPrepareDialog hides those three
        // sections; only the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called by lookup callbacks when information is ready; it clears the task and pending item
     * first so onSaveInstanceState no longer records a lookup in progress. The dialog swap is
     * posted to the handler, which belongs to the thread that constructed the activity, and the
     * progress dialog 3 is removed before the info dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, trackMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or for the stream that last failed a metadata fetch; any other uri
     * counts as new.
     */
    private boolean isNewHtml(String uri) {
        return (uri == null || uri.equals(lastBadHtml)) ? false : true;
    }

    /**
     * Always looks the seek bar up again, since onStop nulls it. The bar is enabled only while a
     * service plays our playlist; then its maximum is the track duration, a position or duration
     * of -1 shows 0:00, and polling starts if playing.
     */
    void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isOurPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The status line is rewritten only when the title view has not been looked up
                    // yet, which playTrack and onStop arrange by nulling it.
                    if (trackTitleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int full = audioService.getDuration();
                    if (full != -1) {
                        setTotalTime(TimeFormatter.format(full));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only while our playlist is playing, but the
                // current-time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isOurPlaylist() == true) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * With the menu item available the spinner is shown at once and the deferred flag cleared;
     * otherwise progressActive records the request so onCreateOptionsMenu can show it once the
     * item is created.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressActive = false;
        }
        else {
            progressActive = true;
        }
    }

    /**
     * Clears the deferred flag too, so a spinner requested before the menu existed is not shown
     * later.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressActive = false;
    }

    /**
     * Codes 1 to 3 run setRingtone with the stored position for the matching type, but only when
     * the first result is a grant; an empty result array, which a cancelled request produces, does
     * nothing. The pending request is cleared afterwards for every code, including those passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * On return from the write-settings screen the grant is checked with canWriteSettings rather
     * than the result code; if granted, the stored request continues to the storage-permission
     * step, otherwise it is dropped. The superclass still sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingRequestCode, pendingPosition);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Play hands our playlist to the service and plays its current index, or 0 without a playlist,
     * with player type 0. Previous and next go to the service when it plays our playlist;
     * otherwise they only move the local cursor and redraw the rows. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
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
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", trackIndex);

                    // Focus on this player
                    playIntent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isOurPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isOurPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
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
    }

    /**
     * The item id carries the playlist row and the group id the action, as set up in
     * onCreateTrackContextMenu. Example: choosing the notification sound on row 5 gives group 2,
     * id 5; on API 23 and above without write-settings access this goes to the settings screen,
     * then onActivityResult, requestStoragePermission(2, 5) and finally setRingtone(5,
     * TYPE_NOTIFICATION).
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        // Use an int value because the itemId field is an int value
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 need write-settings access first and storage access second; disabled
            // features fall through and still report the item as consumed.
            case 1: {// Set ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2: {// Set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3: {// Set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            case 4: {// Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            // buildTitleText is the source; the app-name fallback covers an empty
                            // result.
                            String shareText = buildTitleText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Only records the item and shows progress dialog 3; onPrepareDialog starts the actual
            // lookup for it.
            case 6: {// Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Downloads only downloadable items that are not live streams, through the bound cache
            // service when connected or an AudioCacheService intent otherwise; this group asks for
            // playback when the download finishes, the next one does not.
            case 11: {// Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            }
            case 12: {// Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            }
            case 13: {// Cancel download
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 14: { // Start track
                playTrack(index);
                break;
            }
            case 15: { // Click to play
                playTrack(index);
                break;
            }
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; other rows are ignored.
            case 16: { // Pause the current track
                if (audioService != null && playlist != null) {
                    boolean servicePlaylistSame = playlist.matches(audioService.getPlaylist());

                    if (servicePlaylistSame && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case 17: { // Stop the current track
                if (audioService != null && playlist != null) {
                    boolean servicePlaylistSame = playlist.matches(audioService.getPlaylist());

                    if (servicePlaylistSame && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            // For the current track of our playing playlist the service seeks to 0 and the saved
            // progress is reset; for any other row only the saved progress is reset, which needs a
            // connected cache service. Rows are redrawn only if something changed.
            case 18: { // Reset the playback position
                boolean dataChanged = false;

                if (audioService != null && playlist != null) {
                    boolean servicePlaylistSame = playlist.matches(audioService.getPlaylist());

                    if (servicePlaylistSame && playlist.isCurrentIndex(index)) {
                        dataChanged = true;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            dataChanged = true;
                        }
                    }
                }

                // Refresh the display if necessary
                if (dataChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes through the bound cache service when connected, otherwise through an
            // AudioCacheService DELETE intent.
            case 19: { // Delete the cached copy
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group reports the item as consumed, even when a feature flag stopped it
        // from acting.
        return true;
    }

    /**
     * The share item is forced into the action bar when sharing is enabled and removed otherwise;
     * the refresh item is kept only when needRefresh is set, and a spinner deferred by
     * showRefreshProgress is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            // Set up share menu
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Set up refresh menu
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running info lookup so its callbacks see a cancelled task, and drops the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Refresh saves the scroll position, then re-expands the playlist from resources. Share
     * prefers the service's now-playing text plus the uri when the item asks for it, then the
     * local current item, then the app name. Repeat entries count as handled only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                handled = true;
                saveListPosition();
                expandPlaylist();
                break;
            }
            case R.id.share: {
                handled = true;
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String playingText = audioService.getNowPlayingText();
                    if (playingText != null && playingText.length() > 0) {
                        if (!playingText.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, playingText);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTitleText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position and playlist state each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Dialog 2 fills each section of the track info view; a section's heading, divider and text
     * are shown only when its text is non-empty. Dialog 3 starts the lookup for pendingTrackItem,
     * chosen by item kind: stream metadata, asset info or remote info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        }
                        else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the dialog has laid
                            // out its content.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // A live stream is fetched only if its uri has not failed before; a known bad
                // stream shows empty metadata at once.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        MetadataFetchTask.LoadCallback callback = new MetadataFetchTask.LoadCallback() {

                            public boolean isCancelled() {
                                // A null task counts as cancelled, so a lookup whose task was
                                // cleared by cancelling the dialog or destroying the activity
                                // stops early.
                                return infoTask == null ? true : infoTask.isCancelled();
                            }

                            @Override
                            public void onLoaded(TrackMetadata trackMetadata) {
                                showTrackInfo(audioItem, trackMetadata);
                            }

                            @Override
                            public void onError(String streamUri, int errorCode) {
                                // Connection errors do not mark the stream, so it is fetched again
                                // next time; any other error records it in lastBadHtml.
                                if (errorCode != MetadataFetchTask.ERROR_CONNECTION) {
                                    lastBadHtml = audioItem.uri;
                                }
                            }
                        };
                        MetadataFetchTask lookup = new MetadataFetchTask(callback);
                        infoTask = lookup;
                        lookup.execute(new String[] { audioItem.uri });
                    }
                    else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                }
                else {
                    pendingTrackItem = audioItem;
                    TrackInfoListener callback = new Audio197514TrackInfoListener(this, audioItem);
                    // Asset paths are prefixed with the playlist folder when one is set, for
                    // example folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoTask = assetInfoTask;
                        try {
                            String trackUrl = audioItem.uri;
                            String folderName = (playlist != null) ? playlist.folder : null;

                            if (folderName != null && folderName.equals("") == false) {
                                trackUrl = folderName + "/" + trackUrl;
                            }

                            AssetFileDescriptor assetFD = getAssets().openFd(trackUrl);
                            assetInfoTask.execute(new AssetFileDescriptor[] { assetFD });
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(callback);
                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { audioItem.uri });
                    }
                }
            }
            else {
                // Nothing to look up, for example after the dialog was restored without a pending
                // item, so the progress dialog is removed again.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Dialog 2 inflates the track info layout and keeps it in trackInfoView, which onPrepareDialog
     * fills and onSaveInstanceState reads the scroll offset from; its click and cancel listeners
     * clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel aborts the
     * lookup and removes the dialog, so the next showDialog(3) builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.c.a(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }

                }).a(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }

                }).b();
            }
            case 3: {
                ProgressDialog trackInfoProgress = new ProgressDialog(this);
                trackInfoProgress.setMessage(getString(R.string.getting_track_info));
                trackInfoProgress.setIndeterminate(true);
                trackInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }

                });

                return trackInfoProgress;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes; any repeat mode
     * other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu = null;
        if (shuffleMenu != null) {
            subMenu = shuffleMenu.getSubMenu();

            if (subMenu != null) {
                MenuItem shuffleModeMenu = subMenu.findItem((getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (shuffleModeMenu != null) {
                    shuffleModeMenu.setChecked(true);
                }
            }
        }


        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        subMenu = null;
        if (repeatMenu != null) {
            subMenu = repeatMenu.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatModeMenu = subMenu.findItem(repeatModeId);

                if (repeatModeMenu != null) {
                    repeatModeMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable playlist, a manager status of EXPANDED triggers a new expansion from
     * resources and SAVED a reload of the saved file if it is at most one day (86,400,000 ms) old;
     * other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio197514_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the title text colour is passed on,
     * where -1 means derive the colours from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyControlColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates the controls stub, wires the buttons and list, restores saved state, then picks the
     * playlist source: with the manager idle an expandable playlist is loaded through the manager
     * and any other is built here from the resource arrays. With the manager busy only
     * expandability is computed on first creation and the spinner shown while it expands.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio197514_activity_title);

        ViewStub vsMusicControls = (ViewStub) findViewById(R.id.music_controls);
        if (vsMusicControls != null) {
            vsMusicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated controls keep the id from their own layout.
            vsMusicControls.setInflatedId(View.NO_ID);
            // The stub is hidden when inflation yields no view.
            View musicControls = vsMusicControls.inflate();
            if (musicControls == null) {
                vsMusicControls.setVisibility(View.GONE);
            }
        }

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

        // Created before any receiver or callback can touch it; playTrack and the receivers rely
        // on it being non-null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // The size of each view item is fixed
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppStrings.getLabelId(this);
        }

        boolean gettingTrackInfo;
        // Keys match those written in onSaveInstanceState; gettingTrackInfo is true when a lookup
        // was pending or the info dialog was showing.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");

            if (statusText != null) {
                setStatusText(statusText);
            }
            progressActive = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        // Cleared on every creation; recreation does not carry it over.
        refreshOnResume = false;

        // The playlist manager is not running: load or build the playlist here
        if (Audio197514_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio197514_track_types,
                    R.array.Audio197514_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // A max age of 0 is passed while track info is involved, one day (1000 × 60 × 60 ×
                // 24 = 86,400,000 ms) otherwise.
                refreshPlaylist((showingTrackInfo || gettingTrackInfo) ? 0 : (1000L * 60 * 60 * 24));
            }
            else {
                // Set up playlist builder to collect the audio tracks
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Audio197514/playlist_671081_627090_197514";
                // A non-expandable playlist is complete once its tracks are added, so it is shown
                // without waiting for the manager.
                Playlist.PlaylistExpander tracks = playlistExpander.addTracks(this, R.array.Audio197514_track_files,
                        R.array.Audio197514_track_titles,
                        R.array.Audio197514_track_descriptions,
                        R.array.Audio197514_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                updatePlaylistView();
            }
        }
        // The playlist manager is running; show progress while it expands the playlist
        else {
            // On create...
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio197514_track_types,
                        R.array.Audio197514_track_files);
                needRefresh = playlistExpandable;
            }

            // Expansion is already running in the manager; its broadcast will deliver the playlist
            // and hide the spinner.
            if (Audio197514_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Make sure the playback volume is controllable
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad layout if present
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current rotation into displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyControlColors take its colours from the toolbar theme;
        // onToolbarSwatchReady may recolour later.
        applyControlColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The pending item is saved only while a lookup runs, and the dialog's scroll offset only
     * while the info dialog shows; the remaining fields are saved every time.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Negative positions are ignored, including RecyclerView.NO_POSITION (-1) for a row that is no
     * longer bound.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Each entry uses the action as its group and the row position as its item id, which is how
     * onContextItemSelected recovers both. The track info entry needs a non-null item, and the
     * ringtone entry appears only on phones.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.title);

                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                final int AUDIO_CONTEXT_MENU_SET_RINGTONE = 1;
                final int AUDIO_CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
                final int AUDIO_CONTEXT_MENU_SET_ALARM_SOUND = 3;
                final int AUDIO_CONTEXT_MENU_SHARE = 4;

                if (ringtoneEnabled) {
                    if (isPhone()) {
                        contextMenu.add(AUDIO_CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationEnabled) {
                    contextMenu.add(AUDIO_CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    contextMenu.add(AUDIO_CONTEXT_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    contextMenu.add(AUDIO_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Binds to the player service unless a connection exists or is pending, then registers the
     * three receivers; each receiver field is null after onStop, so every onStart registers fresh
     * ones. Finally the seek bar is synced with whatever service is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && bindRequested == false) {
            bindRequested = true;
            Intent audioIntent = new Intent("com.mivorio.dev627090.app671081.audio.action.START", null, this, SoundboardService.class);
            audioIntent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
        }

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
            // Set up the filter to only receive actions from the service...
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev627090.app671081.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Set up the filter to only receive actions from the service...
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.Audio197514.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app671081.Audio197514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app671081.Audio197514.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app671081.Audio197514.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app671081.Audio197514.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds when a connection exists or was requested, unregisters all receivers and
     * stops the blinking. The cached title and seek bar views are dropped so the next start looks
     * them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (Audio197514_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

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

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (blinker != null) {
            blinker.stop();
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }
}
