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
 * Acts as its own click listener for the control bar buttons and as the PlaylistAdapter's
 * item-click and context-menu listener, so row taps arrive in onItemClick and row menus in
 * onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio197498 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialog API: DIALOG_TRACK_INFO_PROGRESS is shown first and its
     * onPrepareDialog starts the fetch, then showTrackInfo removes it and shows DIALOG_TRACK_INFO
     * with the results.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * ringtone flow saved in pendingPermissionType and pendingTrackIndex.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * These three codes serve both as pendingPermissionType values and as requestPermissions
     * request codes, so requestStoragePermission and onRequestPermissionsResult map each back to a
     * RingtoneManager type: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * 24 hours in milliseconds (24 × 60 × 60 × 1000 = 86400000), passed as the maximum age when
     * asking the playlist manager to load its saved file; onCreate passes 0 instead while track
     * info is shown or being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    // Context menu groups
    private static final int CTX_MENU_ID_SET_RINGTONE = 1;
    /**
     * Group ids for the track context menu; each item's id carries the track index, so
     * onContextItemSelected switches on the group to pick the action and reads the track from the
     * item id. onCreateTrackContextMenu adds items in groups 1, 2, 3, 4 and 6.
     */
    private static final int CTX_MENU_ID_SET_NOTIFICATION = 2;
    private static final int CTX_MENU_ID_SET_ALARM = 3;
    private static final int CTX_MENU_ID_SHARE_TRACK = 4;
    private static final int CTX_MENU_ID_TRACK_INFO = 6;
    private static final int CTX_MENU_ID_CACHE_AND_PLAY = 11;
    private static final int CTX_MENU_ID_DOWNLOAD_TO_CACHE = 12;
    private static final int CTX_MENU_ID_CANCEL_DOWNLOAD = 13;
    private static final int CTX_MENU_ID_PLAY_FROM_HERE = 14;
    private static final int CTX_MENU_ID_PLAY_FROM_CACHE = 15;
    private static final int CTX_MENU_ID_PAUSE = 16;
    private static final int CTX_MENU_ID_STOP = 17;
    private static final int CTX_MENU_ID_RESET_POSITION = 18;
    private static final int CTX_MENU_ID_DELETE_FROM_CACHE = 19;

    private static boolean firstRun = true;
    /**
     * Static helper shared by every instance of this activity; in this class it only answers
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper mivorioHelper =
            new MivorioActivity.ActivityHelper();

    /**
     * Background color from the toolbar swatch, also applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it survives
     * recreation under the StatusText key and can be compared with the no_track string by the
     * receiver.
     */
    private String statusText;
    /**
     * Playback service taken from the binder on connection; null before the first connection and
     * after onDestroy, so callers check it for null or go through isServicePlayingPlaylist first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Cache service set by cacheConnection; cacheBound tracks whether that connection is live.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache check; onStop cancels it and drops the reference.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView; saved in onSaveInstanceState, reapplied in
     * onPrepareDialog and reset to 0 when new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog, filled by fillTrackInfo and saved and restored across
     * recreation so onPrepareDialog can rebuild the dialog without fetching again.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched; non-null while the progress dialog's work is pending. It
     * is parceled into the instance state so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrack;
    /**
     * Running info fetch; cancelled by the progress dialog's cancel listener and by onDestroy, and
     * cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared in hasNewHtml: a live stream whose URI equals it skips the metadata fetch and
     * shows empty metadata. Saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that goes through the playlist manager
     * service; it enables the refresh action, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh starts track 0 and clears the
     * flag; onCreate resets it to false.
     */
    private boolean needsReload;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, null until onCreateOptionsMenu keeps it; showRefreshProgress needs it
     * to show the spinner.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the refresh item existed, so onCreateOptionsMenu can
     * show it once the menu is built; saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh action; set from playlistExpandable in onCreate
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be showing; onPrepareDialog fills the dialog only
     * when it is set, and the dialog's click and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; replaced by the service's playlist object when the two match on
     * connection, and by each playlist the manager service delivers.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheLoader pendingCacheLoad;
    /**
     * The views below are looked up lazily by findViewById; onStop and playTrackAt null some of
     * them so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Label resource id for the app name, -1 until onCreate resolves it through AppStrings; used
     * in share text when there is no track text.
     */
    int appNameId = -1;
    /**
     * -1 means no permission flow is pending. pendingTrackIndex holds the track index.
     */
    private int pendingPermissionType = -1;
    /**
     * Reset to -1 together with pendingPermissionType whenever a ringtone permission flow ends, is
     * declined or is cancelled.
     */
    private int pendingTrackIndex = -1;
    /**
     * Player type read from preferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so a new message replaces the text of the toast already
     * created instead of making another.
     */
    private Toast toast = null;
    /**
     * Icon and text colors for the control bar; applyToolbarColors recomputes both from the theme
     * or toolbar swatch, and the shuffle and repeat indicators switch between them.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    /**
     * serviceBinding is set before bindService is called, so onStart does not bind twice while a
     * connection is pending; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu and share action; each gates both adding the item and
     * acting on its selection.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the blinking current-time label, flipped on each blink tick.
     */
    private boolean blinkOn = false;
    /**
     * Handler created with the activity, used to post dialog removal and display so they run after
     * the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Binding to the playback service; on connection it reconciles the activity's playlist with
     * whatever the service already holds.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceReference holds an AudioService, or
            // the casts throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // Restarts the blinking time label when the service is paused on this playlist, since
            // onStop stopped the blinker.
            if (isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service holds a non-empty matching playlist, which the activity
                // adopts so both share one object and the adapter shows it; the service holds none
                // or an empty one, which is replaced by the activity's; or the service holds a
                // different non-empty playlist, which is left untouched.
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
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Runs after the handover, so playTrackAt sends the service a playlist it already
                // holds.
                if (needsReload) {
                    playTrackAt(0);
                    needsReload = false;
                }
            }
            // The indicators read the modes from preferences, not from the service.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder contract as the playback connection; the cache file is selected right
            // after connecting so later cache calls use it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("Audio197498_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheLoad = null;
        }
    };

    /**
     * Blinks the current-time label while paused; started by startTimeBlinking and stopped by
     * stopTimeBlinking and onStop.
     */
    private BlinkTimer trackTimeBlinker;
    private Runnable progressUpdater;

    public Audio197498() {
        // Each tick flips visibility: with blinkOn false the first tick hides the label and sets
        // blinkOn true, the second shows it again, and so on.
        trackTimeBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });
        // Polls the service once a second while it plays and reschedules itself on the seek bar;
        // once isPlaying is false it stops posting, and updateSeekBar posts it again later.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int trackPosition = audioService.getPosition();
                        // A position of -1 means the service reports none; the label then reads
                        // 0:00.
                        if (trackPosition != -1) {
                            seekBar.setProgress(trackPosition);
                            setCurrentTimeText(TimeFormatter.format(trackPosition));
                        } else {
                            seekBar.setProgress(trackPosition);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Mirrors the playback service's broadcasts in the control bar, dropping every broadcast while
     * the service is not playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isServicePlayingPlaylist()) {
                if ("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateName = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; a missing or unknown
                    // name makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
                        // Preparing takes the title from the service, shows the pause button,
                        // stops any blinking and resets the time to 0:00 before the track starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // A stop resets the bar and blanks the title unless it already shows the
                        // no_track text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopTimeBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopTimeBlinking();
                            break;
                        // Paused keeps the current time on screen but blinking until another state
                        // arrives.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTimeBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change rebinds all rows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.mivorio.dev627090.app671081.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty or missing text becomes no_track; otherwise a stopped service blanks
                    // it unless the title already shows no_track. For example, text "Song" with
                    // the service Stopped and the title "Other" leaves an empty title.
                    String status = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.NOW_PLAYING_TEXT");
                    if (status != null && status.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            status = "";
                        }
                    } else {
                        status = getString(R.string.no_track);
                    }
                    setTrackTitle(status);
                } else if (!"com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev627090.app671081.broadcast.ERROR".equals(action)) {
                    // Of the remaining actions only ERROR changes the UI, by showing its message
                    // in the title line; TRACK_CHANGED has no effect here.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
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

    /**
     * Applies results from the playlist manager service: a loaded or expanded playlist replaces
     * the activity's, a missing saved file starts an expansion, and an expansion error ends the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stays true only when the service exists and holds no playlist or a matching one,
            // which also guards the direct service calls further down.
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app671081.Audio197498.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // Modes come from preferences and overwrite whatever the delivered playlist
                // carries, so the user's choices survive reloads.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands the playlist over through a static slot rather than the
                // intent.
                Playlist loaded = Audio197498_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // Writes the loaded playlist back to the file through the manager.
                    savePlaylistFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // Same blink restart as on service connection.
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlinking();
                    }
                }
            } else if ("com.mivorio.dev627090.app671081.Audio197498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // no saved playlist was found, so expand it from the resources
                expandPlaylist();
            } else if ("com.mivorio.dev627090.app671081.Audio197498.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same service check as for PLAYLIST_LOADED; unlike the load path, an expanded
                // playlist is not saved here, since the expansion request already asks the manager
                // to save.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Audio197498_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner ends even when the manager had no playlist to deliver.
                hideRefreshProgress();
            } else if (!"com.mivorio.dev627090.app671081.Audio197498.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev627090.app671081.Audio197498.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect, ending the refresh spinner.
                String status = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus loaderStatus = PlaylistStatus.valueOf(status);
                    switch (loaderStatus) {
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
        return mivorioHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background of -1 means no swatch color, leaving toolbarColor and the bar unchanged; the
     * text color is passed on, where -1 makes applyToolbarColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout liveAudioBarLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (liveAudioBarLayout != null) {
                liveAudioBarLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the control bar and list, restores track info and menu state, then either builds the
     * playlist at once or starts or waits for the playlist manager.
     */
    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);

        setToolbarTitle(R.string.Audio197498_activity_title);

        // With NO_ID the inflated layout keeps its own root id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is null when the layout has no such view; each button below is optional in the
        // same way.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list is not null-checked, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppStrings.getLabelId(this);
        }

        // True when a fetch was pending or the info dialog was open; it forces a zero max age for
        // the playlist load below.
        boolean restoringTrackInfo;
        if (inState != null) {
            showingTrackInfo = inState.getBoolean("ShowingTrackInfo");
            // Keys must match those written in onSaveInstanceState exactly.
            lastBadHtml = inState.getString("LastBad7Html");
            pendingTrack = inState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrack != null ? true : showingTrackInfo;
            trackTitle = inState.getString("TrackInfoTitle");
            trackAlbum = inState.getString("TrackInfoAlbum");
            trackArtist = inState.getString("TrackInfoArtist");
            trackYear = inState.getString("TrackInfoYear");
            trackShoutcast = inState.getString("TrackInfoShoutcast");
            trackDescription = inState.getString("TrackInfoDescription");
            trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);

            statusText = inState.getString("StatusText");
            // Restores the title line text; null means none was saved.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = inState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = inState.getBoolean("NeedRefreshAction");
            playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        needsReload = false;
        // With the manager idle, expandable playlists are loaded from the saved JSON file and
        // arrive later by broadcast, while others are built here from resource arrays and shown at
        // once.
        if (!Audio197498_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio197498_track_types, R.array.Audio197498_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Fresh start with no dialog: 86400000 ms; with the info dialog open or being
                // restored: 0.
                long threshold = !showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L;
                startPlaylistLoad(threshold);
            } else {
                // The expander returned by addTracks gets the modes and owner class before build,
                // and its playlist is used directly, with no broadcast involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio197498/playlist_671081_627090_197498";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio197498_track_files, R.array.Audio197498_track_titles, R.array.Audio197498_track_descriptions, R.array.Audio197498_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already loading or expanding, so the result will come by broadcast;
            // flags are recomputed only on a fresh start, since a restore brings them back from
            // the bundle.
            if (inState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio197498_track_types, R.array.Audio197498_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Spinner only while expanding; showRefreshProgress defers it until the menu exists.
            if (Audio197498_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take colors from the toolbar theme until a swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException. Callers in this class pass only the ringtone, notification and
     * alarm types.
     */
    private String getRingtoneTypeName(int type) {
        String ringtoneTypeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return ringtoneTypeName;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the playback service and registers the three receivers; onStop undoes each, and the
     * flag and null checks keep a repeated onStart from doing it twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The binding intent names SoundboardService with a player type of 0; the connection
            // then treats the bound service as an AudioService.
            Intent startIntent = new Intent("com.mivorio.dev627090.app671081.audio.action.START", null, this, SoundboardService.class);
            startIntent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app671081.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev627090.app671081.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev627090.app671081.Audio197498.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev627090.app671081.Audio197498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev627090.app671081.Audio197498.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev627090.app671081.Audio197498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev627090.app671081.Audio197498.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Brings the seek bar up to date before the service connects, disabling it while no
        // service plays this playlist.
        updateSeekBar();
    }

    /**
     * Re-fetches the seek bar on every call. It is enabled only when the service plays this
     * activity's playlist; then its maximum becomes the track duration, the labels show position
     * and duration (-1 reads as 0:00), and the once-a-second updater is posted while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Takes the title from the service only when the view reference was dropped,
                    // as after onStop or playTrackAt.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int trackPosition = audioService.getPosition();
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        setCurrentTimeText(TimeFormatter.format(trackPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int totalTrackTime = audioService.getDuration();
                    if (totalTrackTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTrackTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek; programmatic setProgress calls from the updater and
                // receivers arrive with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Unlike updateSeekBar, keeps a cached reference and only zeroes progress and the time label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startTimeBlinking() {
        if (trackTimeBlinker != null) {
            trackTimeBlinker.start();
        }
    }

    /**
     * Restores visibility so the label is not left hidden mid-blink; it acts only when the time
     * view is cached.
     */
    private void stopTimeBlinking() {
        if (trackTimeBlinker != null && currentTimeView != null) {
            trackTimeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True only when both the service and a playlist exist and the playlist matches the service's;
     * most control bar and receiver logic is gated on it.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Shows exactly one of play and pause: pause when playing is true and the service plays this
     * playlist, play otherwise. For example, playing true while the service plays another playlist
     * still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean setPlaying = playing && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (setPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (setPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * True when the device reports a phone type other than PHONE_TYPE_NONE, and also when no
     * TelephonyManager is available.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only with a cache service, a non-empty URI and an existing file at the cache path for
     * that URI.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Marks the track as current, hands the playlist to the service and starts playback at that
     * index with a start intent; nothing is sent unless the adapter has an item at that position
     * and the service is connected.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent trackPlayer = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            trackPlayer.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", position);
            startService(trackPlayer);
            // Dropping the cached title view makes the next updateSeekBar refill the title from
            // the service.
            trackTitleView = null;
            // If the connection is gone, binds again with the same intent so the connection
            // callback updates the bar; otherwise updates it now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(trackPlayer, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Control bar handler; play, pause and stop reach the service only once it is connected.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int vid = v.getId();
            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent trackPlayer = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Resumes at the playlist's current index, for example 3 after row 3 was
                    // tapped; with no playlist, index 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    trackPlayer.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", trackIndex);
                    trackPlayer.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
                    startService(trackPlayer);
                }
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (vid == R.id.prev) {
                // When the service plays this playlist it moves tracks itself; otherwise only the
                // local cursor moves and rows are redrawn, without starting playback.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.indicator_shuffle) {
                // Toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vid == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
     * Builds the row menu with the action as group id and the track index as item id. No playlist
     * or an invalid index leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem ai = playlist.getItem(trackIndex);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                // Track info is offered only for a non-null item.
                menu.add(CTX_MENU_ID_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone needs a phone, as judged by hasCellularPhone.
            if (ringtoneMenuEnabled && hasCellularPhone()) {
                menu.add(CTX_MENU_ID_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CTX_MENU_ID_SET_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CTX_MENU_ID_SET_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CTX_MENU_ID_SHARE_TRACK, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
        }
    }

    /**
     * An item id of -1 means no track index, so the item goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case CTX_MENU_ID_SET_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Ringtone, notification and alarm all need system-settings write access
                        // first and storage access second. For example, on API 23+ without write
                        // access a confirm dialog leads to the settings screen, onActivityResult
                        // then calls requestStoragePermission, and its grant ends in
                        // setAsRingtone.
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                            break;
                        }
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                    }
                    break;
                case CTX_MENU_ID_SET_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                            break;
                        }
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                    }
                    break;
                case CTX_MENU_ID_SET_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_ALARM, trackIndex);
                            break;
                        }
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, trackIndex);
                    }
                    break;
                // Shares text from buildNowPlayingText, falling back to a listening-to line with
                // the app name when it is empty.
                case CTX_MENU_ID_SHARE_TRACK:
                    if (shareMenuEnabled) {
                        Intent share;
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(trackIndex);
                            if (ai != null) {
                                String text = buildNowPlayingText(ai);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                share = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            share = null;
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                // Remembers the track and shows the progress dialog; onPrepareDialog starts the
                // fetch for pendingTrack.
                case CTX_MENU_ID_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null) {
                            ai.type.isLiveStream();
                            pendingTrack = ai;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case CTX_MENU_ID_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        // Only downloadable items that are not live streams; with the cache
                        // service bound it downloads directly and the break skips the intent,
                        // otherwise a DOWNLOAD intent with AUTOPLAY true starts the service.
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(ai.uri, false, true);
                                break;
                            }
                            Intent cacheDownloader = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheDownloader.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", ai.uri);
                            cacheDownloader.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", true);
                            startService(cacheDownloader);
                        }
                    }
                    break;
                // Same as cache-and-play, with autoplay off.
                case CTX_MENU_ID_DOWNLOAD_TO_CACHE:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(ai.uri, false, false);
                                break;
                            }
                            Intent cacheDownloader = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheDownloader.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", ai.uri);
                            cacheDownloader.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", false);
                            startService(cacheDownloader);
                        }
                    }
                    break;
                case CTX_MENU_ID_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; there is no intent path here.
                    if (playlist != null && cacheService != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null) {
                            cacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;
                // Both play from the chosen index through playTrackAt.
                case CTX_MENU_ID_PLAY_FROM_HERE:
                    playTrackAt(trackIndex);
                    break;
                case CTX_MENU_ID_PLAY_FROM_CACHE:
                    playTrackAt(trackIndex);
                    break;
                // Pause and stop act only when the track is the current one of this playlist in
                // the service.
                case CTX_MENU_ID_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case CTX_MENU_ID_STOP:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case CTX_MENU_ID_RESET_POSITION:
                    // If the track is the service's current one, the service seeks to 0 and its
                    // cached progress is zeroed; any other track only gets its cached progress
                    // zeroed, which needs the cache service. Rows redraw only when something
                    // changed.
                    if (audioService != null && playlist != null) {
                        boolean dataChanged;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            dataChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            dataChanged = true;
                        } else {
                            dataChanged = false;
                        }
                        if (dataChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CTX_MENU_ID_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(ai.uri);
                                break;
                            }
                            Intent cacheDeleter = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheDeleter.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", ai.uri);
                            startService(cacheDeleter);
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result directly, skipping handled =
                    // true.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores list scroll and track state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Keys mirror those read in onCreate; the dialog's scroll position is written only while the
     * dialog is showing, so a restore otherwise reads the default 0.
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
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Undoes onStart: saves an expandable playlist when the manager is idle, cancels the cache
     * check, unbinds, unregisters receivers and drops view references.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio197498_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // A pending bind counts too, so a connection requested but not yet delivered is released.
        if (serviceBound || serviceBinding) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // The blink timer stops here; onServiceConnected starts it again after restart if paused.
        if (trackTimeBlinker != null) {
            trackTimeBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Dropped so updateSeekBar and setTrackTitle look the views up again after a restart.
        trackTitleView = null;
        seekBar = null;
        // Clearing the spinner also drops any deferred spinner request.
        hideRefreshProgress();
    }

    /**
     * Cancels a running info fetch and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only for expandable playlists: when the manager last finished an expansion, it expands
     * again; when it last saved, the file is reloaded with the 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus loaderStatus = Audio197498_PlaylistManager.getStatus(this);
            if (loaderStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (loaderStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Back from the write-settings screen: with access granted the saved flow continues to the
        // storage step, otherwise it is abandoned.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Before API 23 there is no per-app write-settings grant, so access counts as given.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Records the flow, then asks the user; the positive button opens the system screen for this
     * package with REQUEST_WRITE_SETTINGS_PERMISSION, and every other outcome clears the pending
     * flow.
     */
    private void requestWriteSettingsPermission(final int ringtonePermissionRequest, final int trackIndex) {
        pendingPermissionType = ringtonePermissionRequest;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev627090.app671081"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Picks the track from pendingTrackIndex, not from the result arrays; the pending flow is
     * cleared after any result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the flow, then either shows a rationale dialog, asks for storage access directly,
     * or, when access is already granted, sets the sound at once and clears the flow.
     */
    private void requestStoragePermission(final int ringtonePermissionRequest, final int trackIndex) {
        pendingPermissionType = ringtonePermissionRequest;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The recorded type doubles as the request code, which
                                        // onRequestPermissionsResult maps back to a sound type.
                                        ActivityCompat.requestPermissions(Audio197498.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtonePermissionRequest);
            }
        } else {
            switch (ringtonePermissionRequest) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * a phone when the type is ringtone; each failure shows a toast. On success SetRingtoneService
     * gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtone.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtone.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtone);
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
     * True for any non-null URI other than lastBadHtml.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Null or empty text shows nothing.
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

    /**
     * Share is forced into the action bar when enabled; the refresh item is kept only when
     * needRefreshAction is set, and a spinner requested earlier is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and use the inactive color; SHUFFLE only
     * recolors the current icon with the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The activity's playlist is shuffled. The service's playlist is shuffled too unless
     * hasSameOrder reports it identical to the one just shuffled. The mode is saved with commit, so
     * it is on disk before the toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Shuffling happens only when switching to SHUFFLE; switching to SEQUENTIAL just records
        // the mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Same preferences file and PLAYLIST_MODE key that getPlaylistMode reads.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reads PLAYLIST_MODE, default SEQUENTIAL. The playlist, service and SEQUENTIAL fallbacks run
     * only when getSharedPreferences returns null; a stored name that is not a ShuffleMode
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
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

    /**
     * OFF and unknown modes show the plain icon in the inactive color; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, stores REPEAT_MODE
     * and shows the toast text if there is any.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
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
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reads REPEAT_MODE, default OFF, with the same fallback and valueOf rules as getPlaylistMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", MODE_PRIVATE);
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

    private void showConfirmDialog(String text, DialogInterface.OnClickListener onOk, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.c.a(this).b(text).a(onOk).b(onOk).a(onCancel).b().show();
    }

    /**
     * Checks the radio items matching the stored modes each time the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                int shuffleMenuItemId = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMenuItem = subMenu.findItem(shuffleMenuItemId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuItemId;
                switch (repeatMode) {
                    case OFF:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatMenuItem = subMenu.findItem(repeatMenuItemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that leave handled false, including the shuffle choices, also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
            {
                // With a track in the service: the listening-to line with its title unless empty
                // or no_track, then the URI when the item allows sharing it. Without one, the
                // playlist's current item through buildNowPlayingText. Empty text falls back to
                // the app name.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.shouldShareUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position first, since refreshPlaylistAdapter scrolls back to
                // the saved row when the expanded playlist arrives.
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices are applied only when a playlist exists.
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

    /**
     * Stores the first fully visible row as listIndex, with -1 (no fully visible row) stored as 0,
     * plus the playlist's state and current index; refreshPlaylistAdapter reads listIndex back.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1) {
                listPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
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
     * Creates the adapter on first use with this activity as all its listeners, later just swaps
     * the playlist, then scrolls to the saved row.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio197498));
            } else {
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
            // Start playback if the service is idle, or paused on a different playlist
            if (needsReload && playlist != null && audioService != null) {
                boolean sameAsService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrackAt(0);
                }
                needsReload = false;
            }
        }
    }

    /**
     * Makes the service hold newPlaylist while keeping its place. An equal playlist only takes
     * over the service's player state. A playlist of the same source but different content also
     * takes over the service's current track. A playlist from another source makes this return
     * early, so the service keeps whatever it is playing. The only callers pass the field
     * `playlist` itself, so the equals test below compares against the new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's current index is kept only if its item is the
                    // service's current item; otherwise that item is looked up in newPlaylist,
                    // first as an item, then by URI. For example, a current item at index 5 in the
                    // old list and 2 in the new one ends at index 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Without the menu item yet, the request is deferred through startProgressPending.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressPending = false;
    }

    /**
     * Builds "title (album, artist, year)" with empty parts left out, then adds the URI for URL
     * items. For example, title "Song", album "A" and year "2001" give "Song (A, 2001)". With no
     * title, the URI alone is used. The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem ai) {
        String trackInfo;
        if (ai != null) {
            trackInfo = ai.title;
            if (trackInfo != null && trackInfo.length() > 0) {
                String album = ai.album;
                String artist = ai.artist;
                String year = ai.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // For example, album "A", artist "B" and year "2001" give "Song (A, B, 2001)", and
                // artist "B" alone gives "Song (B)".
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo += " (";
                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackInfo += artist;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
                // A space separates the URI from the title part.
                if (ai.shouldShareUri()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += ai.uri;
                }
            } else if (ai.uri != null && ai.uri.length() > 0) {
                trackInfo = ai.uri;
            } else {
                trackInfo = "";
            }
        } else {
            trackInfo = "";
        }
        return getString(R.string.listening_to, trackInfo);
    }

    @Override
    protected Dialog onCreateDialog(int dialogID) {
        Dialog dlg;
        switch (dialogID) {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.c.a(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag, which onPrepareDialog and
                                // onSaveInstanceState check.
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
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDlg = new ProgressDialog(this);
                dlg = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling while a fetch runs stops it and forgets the track; the dialog is
                // removed so it is built fresh next time.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dlg = super.onCreateDialog(dialogID);
                break;
        }
        return dlg;
    }

    /**
     * Runs on every showDialog, so the content is refreshed each time a dialog appears.
     */
    @Override
    protected void onPrepareDialog(int dialogID, Dialog dlg) {
        super.onPrepareDialog(dialogID, dlg);
        if (dialogID == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleLabel = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleLabel != null) {
                    // The title falls back to track_has_no_title; every other section hides its
                    // heading, divider and text when its text is empty.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleLabel.setText(trackTitle);
                    } else {
                        titleLabel.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistLabel = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistLabel != null) {
                        artistLabel.setText(trackArtist);
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumLabel = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumLabel != null) {
                        albumLabel.setText(trackAlbum);
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearLabel = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearLabel != null) {
                        yearLabel.setText(trackYear);
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastLabel = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setText(trackShoutcast);
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionLabel = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLabel != null) {
                        descriptionLabel.setText(trackDescription);
                        descriptionLabel.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text is laid out;
                            // scrollTo clamps to the content size, so an earlier call could lose
                            // the saved offset.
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
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogID == DIALOG_TRACK_INFO_PROGRESS) {
            // Starts the fetch for pendingTrack: live streams fetch stream metadata unless their
            // URI equals lastBadHtml, assets read their file descriptor, and other items go to a
            // remote info task. The listeners get this activity and the item.
            final AudioItem ai = pendingTrack;
            if (ai != null) {
                if (ai.type.isLiveStream()) {
                    if (hasNewHtml(ai.uri)) {
                        pendingTrack = ai;
                        MetadataFetchTask.LoadCallback listener = new Audio197498MetadataCallback(this, ai);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{ai.uri});
                    } else {
                        showTrackInfo(ai, TrackMetadata.empty());
                    }
                } else {
                    pendingTrack = ai;
                    TrackInfoListener listener = new Audio197498TrackInfoListener(this, ai);
                    if (ai.isAsset()) {
                        AssetInfoTask assetInfo = new AssetInfoTask(listener);
                        trackInfoTask = assetInfo;
                        try {
                            String uri = ai.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // For example, folder "sounds" and URI "a.mp3" open "sounds/a.mp3"; a
                            // null or empty folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfo.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteInfo = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteInfo;
                        remoteInfo.execute(new String[]{ai.uri});
                    }
                }
            } else if (handler != null) {
                // With no track pending there is nothing to fetch, so the dialog is removed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Fills the dialog fields from the item and stream metadata; artist, album and year are
     * blanked in every case so their sections hide.
     */
    private void fillTrackInfo(AudioItem ai, TrackMetadata meta) {
        // Compared by reference with what TrackMetadata.empty() returns; that value or null gives
        // the item title alone and no stream section.
        if (meta != null && meta != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A song title is appended after a blank line, for example "Station", an empty line,
            // then "Song".
            if (meta.getSongTitle().length() > 0) {
                trackTitle = ai.title + lineSeparator + lineSeparator + meta.getSongTitle();
            } else {
                trackTitle = ai.title;
            }
            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate.
            trackShoutcast = (meta.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator
                    + getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, meta.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, meta.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, meta.bitrate);
        } else {
            trackTitle = ai.title;
            trackShoutcast = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = ai.description;
    }

    /**
     * Called by the info listeners when a fetch ends. Task state is cleared at once; the dialog
     * swap is posted to the handler, and showingTrackInfo is set before showDialog because
     * onPrepareDialog fills the view only when it is true.
     */
    void showTrackInfo(final AudioItem ai, final TrackMetadata meta) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(ai, meta);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(ai.uri);
                }
            });
        }
    }

    /**
     * Reconciles cache records with files on disk and with the service's playback state in the
     * background, reaching the activity through its activity field; onPostExecute redraws rows
     * when anything changed.
     */
    final class CacheStatusTask extends AsyncTask<Void, Integer, Boolean> {
        Audio197498 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean reportUpdate;
            if (activity.playlist != null && activity.cacheService != null) {
                // When caching is disabled the file test is skipped and its negation is true, so
                // every item recorded as downloaded is marked not downloaded; when enabled, only
                // items whose file is missing are.
                boolean verifyFiles = CacheSettings.isCachingEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For another playlist nowPlaying is AudioItem.empty(), and the
                    // isCurrentPlaylist tests below keep any item from being treated as current.
                    AudioItem nowPlaying = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    reportUpdate = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String uri = ai.uri;
                            boolean isCurrentItem = ai.isSameAs(nowPlaying);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem ci = activity.cacheService.getItem(uri);
                                if (ci.downloaded && !(verifyFiles && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    reportUpdate = true;
                                }
                                CacheItem.CacheState cacheState = ci.state;
                                // Queued items download when auto-download is on; items marked
                                // PLAYING or STREAMING that are not the service's current item are
                                // set to STOPPED.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                        activity.cacheService.download(ai.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    reportUpdate = true;
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED from the service;
                            // a stopped service leaves its status as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        reportUpdate = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        reportUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    reportUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service, only the downloaded check runs.
                    int count = activity.playlist.size();
                    reportUpdate = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String uri = ai.uri;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(verifyFiles && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                reportUpdate = true;
                            }
                        }
                    }
                }
            } else {
                reportUpdate = false;
            }
            return new Boolean(reportUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean hadChanges) {
            // Cancelled tasks and unchanged results leave the list alone.
            if (!isCancelled() && hadChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist; the answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent mgrIntent = new Intent("com.mivorio.dev627090.app671081.Audio197498.PlaylistManager.action.LOAD", null, this, Audio197498_PlaylistManager.class);
        mgrIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197498_playlist.json");
        mgrIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(mgrIntent);
    }

    /**
     * Rebuilds the playlist from resources through the manager: the expander's playlist goes into
     * the manager's static slot before the service starts, the four resource arrays and the file
     * name go in the intent, and saving after expanding is requested. The result arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent mgrIntent = new Intent("com.mivorio.dev627090.app671081.Audio197498.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio197498_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio197498/playlist_671081_627090_197498";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio197498_PlaylistManager.setCurrentPlaylist(expander.build());
        mgrIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID", R.array.Audio197498_track_files);
        mgrIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio197498_track_titles);
        mgrIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio197498_track_descriptions);
        mgrIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio197498_track_types);
        mgrIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197498_playlist.json");
        mgrIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(mgrIntent);
        showRefreshProgress();
    }

    /**
     * Stores the current playlist in the manager's slot before starting SAVE, since the intent
     * carries only the file name.
     */
    private void savePlaylistFile() {
        Intent mgrIntent = new Intent("com.mivorio.dev627090.app671081.Audio197498.PlaylistManager.action.SAVE", null, this, Audio197498_PlaylistManager.class);
        mgrIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197498_playlist.json");
        Audio197498_PlaylistManager.setCurrentPlaylist(playlist);
        startService(mgrIntent);
    }

    /**
     * Text color -1 means take the active color from the toolbar theme, keeping the previous value
     * when no theme is set; the inactive color is derived from it through the theme. Controls get
     * the active color, while shuffle and repeat start inactive until their update methods recolor
     * them.
     */
    private void applyToolbarColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeIconColor = toolbarTextColor;
        }
        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeIconColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleLabel = (TextView) findViewById(R.id.track_title);
        if (trackTitleLabel != null) {
            trackTitleLabel.setTextColor(activeIconColor);
        }
        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(activeIconColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(activeIconColor);
        }
    }

}
