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

public class Audio197504 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sShowDefaults = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached, passing the key "material".
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * -1 means the app label id is not looked up yet; onCreate fills it through
     * AppStrings.getLabelId, and the share actions fall back to a "listening to" text built from
     * that label.
     */
    int appNameId = -1;

    /**
     * Request code of a ringtone, notification or alarm action (1, 2 or 3) that waits for the
     * write-settings screen or the storage permission; -1 means nothing is pending. pendingIndex
     * holds the track position for the same action, and every path through the permission flow
     * sets both back to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing a second toast.
     */
    private Toast toast = null;
    /**
     * Last text put in the track title by setTrackTitle; it is saved in the instance state, and
     * the receiver compares it with the no_track string to decide whether a stopped player blanks
     * the title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Tint for active controls and the time labels; applyColor replaces this starting value with
     * the theme's toolbar text colour or the toolbar swatch colour.
     */
    private int textColor = 0xdfffffff;
    /**
     * Tint for inactive indicators, that is sequential shuffle and repeat off; applyColor derives
     * it from textColor.
     */
    private int accentColor = 0xdfffffff;
    /**
     * serviceBound is set once the connection arrives, bindPending as soon as bindService is
     * called; onStart binds only when both are false, and onStop unbinds when either is true, so a
     * bind still in flight is also undone.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean cacheServiceBound;

    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;

    /**
     * Visibility that the next blink tick applies to the elapsed-time label; it flips on each
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts onto the thread that built the activity;
     * showTrackInfo and onPrepareDialog use it to run dialog work as a separate message.
     */
    private final Handler handler = new Handler();
    private Audio197504.AudioServiceReceiver audioServiceReceiver;
    private Audio197504.SetRingtoneReceiver ringtoneReceiver;
    private Audio197504.PlaylistManagerReceiver playlistReceiver;
    private Audio197504.CacheSyncTask cacheSyncTask;
    /**
     * View references looked up lazily on first use; onStop drops trackTitleView and seekBar so
     * they are found again, and a null trackTitleView also makes updateSeekBar rewrite the title
     * from the service.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Contents and scroll offset of the track info dialog; they are written to the instance state
     * and read back in onCreate, so a recreated activity shows the same dialog text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; when it survives in the saved state, onCreate loads the
     * playlist with age 0 and the progress dialog's prepare step starts the fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch for the info dialog; the progress dialog's cancel listener and onDestroy
     * cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewBadHtml; a live stream whose uri equals it skips the metadata fetch and
     * shows empty metadata at once.
     */
    volatile String lastBadHtml;
    private int rotation = -1;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    /**
     * Whether the track resources need expansion by the playlist manager. It chooses between
     * loading and building the list in onCreate, and it decides whether onStop saves the list and
     * onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter update starts track 0 and clears the flag;
     * onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set when a configuration-change instance is being retained and cleared again by the next
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu applies
     * it once refreshItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; it is true for expandable lists and
     * restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; onPrepareDialog fills the dialog only then, and the
     * dialog's button and cancel listeners set it false.
     */
    boolean showingTrackInfo;
    private AudioCacheLoader cacheLoader;
    /**
     * Preference file that holds the repeat and shuffle mode names under the two keys below,
     * shared by every screen that opens a file with this name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev627090.app671081.AudioActivity";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Id given to the playlist expander and file name under which the manager loads and saves this
     * screen's list.
     */
    private static final String PLAYLIST_NAME = "Audio197504/playlist_671081_627090_197504";
    private static final String PLAYLIST_FILENAME = "Audio197504_playlist.json";
    /**
     * Broadcast actions sent by the playlist manager; onStart registers PlaylistManagerReceiver
     * for all five of them.
     */
    private static final String PLAYLIST_LOADED = "com.mivorio.dev627090.app671081.Audio197504.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app671081.Audio197504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.dev627090.app671081.Audio197504.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.mivorio.dev627090.app671081.Audio197504.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR = "com.mivorio.dev627090.app671081.Audio197504.PlaylistManager.broadcast.ERROR";
    /**
     * Ids of managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code that onActivityResult uses to recognise the return from the system
     * write-settings screen.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * These three values serve as pendingType, as the request code for the storage permission and
     * as the key that picks the ringtone type in setAsSound.
     */
    private static final int REQUEST_RINGTONE_PERMISSIONS = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSIONS = 2;
    private static final int REQUEST_ALARM_PERMISSIONS = 3;

    /**
     * Connection for AudioService; on connect it aligns the service's playlist and this screen's
     * list before refreshing the controls.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through its serviceReference field; the cast relies
            // on the bound service returning a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service on this list is shown by the blinking elapsed time.
            if (isServiceOnPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already has a non-empty list that matches ours, the activity adopts
            // that instance so both sides share one object; a service with no list or an empty one
            // gets ours. A non-empty, non-matching service list is left alone, so playback of
            // another screen's list goes on.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex 0 and autoplay off let the list be handed over without
                        // starting playback.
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
                // A refresh requested before the service was connected starts track 0 now.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; the audioService reference stays in place until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Selects the cache data file used by this screen's tracks as soon as the cache
            // service connects.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.selectCache("Audio197504_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Toggles the elapsed-time label on each tick while playback is paused; stopBlinking stops the
     * timer and forces the label visible, so it never stays hidden after a stop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms while the service reports playing and stops rescheduling once
     * it does not. A position of -1 means the service has no position, and the label then shows
     * 0:00.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playback broadcasts from AudioService, but only while the service is on this
     * screen's list; broadcasts about another list change nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isServiceOnPlaylist()) {
                // The STATE extra must be the name of an AudioService.PlaybackState constant;
                // valueOf throws for a null or unknown name.
                if ("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing: the title is taken from the service, the pause button is
                        // shown and the progress is reset to 0 before the new track reports any
                        // position.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPause(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped: the title is blanked unless it already reads the no_track text,
                        // so that text stays visible.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPause(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        // Playing restarts the seek bar setup, which also schedules the
                        // once-a-second position updates.
                        case Playing:
                            updateSeekBar();
                            updatePlayPause(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPause(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws all rows so the per-track state indicators
                    // follow.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position arrives in the SEEK_POSITION extra, with 0 when it is missing.
                        int position = intent.getIntExtra("com.mivorio.dev627090.app671081.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text shows no_track; with the service stopped and the
                    // title not already no_track, the incoming text is replaced by an empty title.
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev627090.app671081.broadcast.ERROR".equals(action)) {
                    // Error messages replace the track title; a null message leaves the title
                    // untouched.
                    String errorMsg = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked before playlist is replaced below, because matches has to compare against
            // the old list. The service gets the loaded list only if it has no playlist yet or is
            // still on this activity's list, so playback of another screen's list is left alone.
            if (PLAYLIST_LOADED.equals(action)) {
                // The decision is taken against the old list, as the comment above explains.
                boolean updateServicePlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));
                // Modes are read from preferences, so the loaded list takes the user's stored
                // shuffle and repeat choice rather than whatever the file held.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager passes the list through a static slot rather than in the broadcast,
                // so it is read here and may be null.
                Playlist loadedPlaylist = Audio197504_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the current track and playback state over from the service before
                    // the rows and indicators redraw.
                    transferState(playlist);
                    updateAdapter();
                    updateIndicators();
                    // Writing the list back stores it with the modes just applied; the expanded
                    // branch below does not save because expandPlaylist asks the manager to save
                    // after expanding.
                    savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isServiceOnPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // A failed load falls back to building the list from the track resources.
                expandPlaylist();
            }
            else if (PLAYLIST_EXPANDED.equals(action)) {
                boolean updateServicePlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio197504_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferState(playlist);
                    updateAdapter();
                    updateIndicators();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager's slot held no list.
                hideRefreshProgress();
            }
            else if (!PLAYLIST_SAVED.equals(action) && PLAYLIST_ERROR.equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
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

    // Carries the playback position of the service's playlist over to the given playlist and hands it to the service.
    private void transferState(Playlist currentPlaylist) {
        if (audioService != null && currentPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureLoaded();
                // When the service already holds this screen's list object, the index needs no
                // mapping and only the state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    // A service list with different contents ends the method early, so the service
                    // keeps its list and nothing is handed over.
                    if (!servicePlaylist.matches(currentPlaylist)) {
                        return;
                    }
                    // If the service's current index no longer points at the item it is playing,
                    // the item is looked up in the new list, first as an item and then by uri; for
                    // example a playing item found at position 4 of the new list moves that list's
                    // cursor to 4. No item gives -1, and an invalid index leaves the cursor as it
                    // was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = currentPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = currentPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (currentPlaylist.isValidIndex(index))
                    {
                        currentPlaylist.setCurrentIndex(index);
                    }
                }
                // The copied state lets the rows show whether the current track is playing or
                // paused.
                currentPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when none was written. The fallback
     * to the playlist or service mode is reached only if the preference object is null; a stored
     * name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Same lookup as loadShuffleMode for the repeat mode, defaulting to OFF; an unknown stored
     * name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
     * The first call creates the adapter, with this activity as click and context menu listener;
     * later calls only swap the list in. The scroll position saved by saveListIndex under
     * "listIndex" is restored each time, starting at row 0 when none was saved.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio197504));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh restarts at track 0 only while the service is stopped, or is
            // paused on a different list. The flag is cleared either way.
            if (refreshPending && playlist != null && audioService != null) {
                // For example, a refresh while the service is paused on another screen's list
                // starts track 0 here, while one paused on this same list leaves the service
                // paused.
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Asks the manager to write the current list to PLAYLIST_FILENAME; the list is placed in the
     * manager's static slot before the service starts, because the intent carries only the file
     * name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197504.PlaylistManager.action.SAVE",
                null, this, Audio197504_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio197504_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, with NO_POSITION turned into 0 so an empty or unlaid-out
     * list restores to the top, plus the playback state name and current index when a list exists;
     * commit writes synchronously.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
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
     * The expander's playlist is stored with the manager, and the track resources go in the intent. The
     * manager expands the list, saves it under PLAYLIST_FILENAME and then broadcasts
     * PLAYLIST_EXPANDED or an error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197504.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio197504_PlaylistManager.class);
        // The expander is built empty here, unlike the direct build in onCreate; the track
        // resource ids travel in the intent instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = PLAYLIST_NAME;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio197504_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID", R.array.Audio197504_track_files);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio197504_track_titles);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio197504_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio197504_track_types);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Starts a manager load of PLAYLIST_FILENAME with an age limit in milliseconds; onCreate
     * passes 0 while the track info dialog is showing or pending and one day otherwise, and
     * onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197504.PlaylistManager.action.LOAD",
                null, this, Audio197504_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Fills the info dialog fields for an item. Metadata that is null or the same reference as
     * TrackMetadata.empty() counts as none and leaves the trackInfoShoutcast text empty. A song
     * title is appended after a blank line, so item "Morning Show" with song "Song A" gives
     * "Morning Show", an empty line and "Song A". Artist, album and year are cleared, which hides
     * their sections.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineBreak = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineBreak + lineBreak + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero online field selects the online status string; zero selects offline, and
            // the listener counts and bitrate follow one per line.
            String onlineText = metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoShoutcast = onlineText + lineBreak
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineBreak
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineBreak
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineBreak
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the fetch listeners with the result; the task references are cleared at once, and
     * the dialog swap is posted to the handler so it runs as a separate message on the handler's
     * thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog opens, and the scroll
                    // offset is reset so a new track starts at the top.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; with lastBadHtml null, every
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the url is non-empty and the path the service
     * maps it to exists on disk.
     */
    private boolean isCachedFileOnDisk(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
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
     * Needs both the timer and the label; the label is forced visible because the timer may have
     * stopped on a hidden phase.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Looks up the seek bar first if onStop dropped it, and shows 0:00 even when no seek bar is
     * found.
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

    private void setTotalTime(String timeText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }

    /**
     * Moves the list cursor to the index, then plays only if the adapter has an item there and the
     * service is known. The list is handed to the service, a play intent carries TRACK_INDEX, and
     * the title view reference is dropped so updateSeekBar reloads the title. Without a bound
     * service the same intent is used to bind, and the connection callback refreshes the controls;
     * recyclerView must already exist.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The pause button shows only when the caller reports playing and the service is on this list;
     * otherwise the play button shows, so playback of another screen's list leaves this screen's
     * play button visible.
     */
    private void updatePlayPause(boolean playing) {
        boolean onPlaylist = playing && isServiceOnPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (onPlaylist) {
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
            if (onPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when both the service and this list exist and matches reports the service's list as the
     * same list; it gates most playback UI updates.
     */
    private boolean isServiceOnPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private void setCurrentTime(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio197504_activity_title);

        // Inflates the music controls into the stub; NO_ID as inflated id keeps the ids of the
        // inflated layout, and a failed inflate hides the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View viewInflated = viewStub.inflate();
            if (viewInflated == null) {
                viewStub.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        ImageButton shuffleImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null) {
            shuffleImageButton.setOnClickListener(this);
        }
        ImageButton repeatImageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatImageButton != null) {
            repeatImageButton.setOnClickListener(this);
        }
        // recyclerView is dereferenced without a check here and in playTrack and the receivers, so
        // the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppStrings.getLabelId(this);
        }

        boolean startTrackInfoTask = false;
        // Restores the dialog and status fields saved in onSaveInstanceState; the keys, including
        // "LastBad7Html", must match those written there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                startTrackInfoTask = true;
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
        refreshPending = false;
        // With the manager idle, an expandable list is loaded from its file and arrives through
        // PLAYLIST_LOADED, while a plain list is built here from the four resource arrays and
        // shown at once. While the manager is busy, its result will arrive by broadcast, so only
        // the refresh state and spinner are restored.
        if (!Audio197504_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio197504_track_types, R.array.Audio197504_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Age 0 is passed while the track info dialog is showing or pending; otherwise a
                // saved list up to a day old is accepted.
                loadPlaylist(showingTrackInfo || startTrackInfoTask ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = PLAYLIST_NAME;
                expander = expander.addTracks(this, R.array.Audio197504_track_files, R.array.Audio197504_track_titles, R.array.Audio197504_track_descriptions, R.array.Audio197504_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio197504_track_types, R.array.Audio197504_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio197504_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the theme's toolbar text colour until onToolbarSwatchReady supplies a swatch
        // colour.
        applyColor(-1);

    }

    /**
     * Both indicators follow the stored modes rather than the list's fields.
     */
    private void updateIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Sets the mode on this list and the service's list, shuffling both when SHUFFLE is chosen,
     * then updates the indicator, stores the mode and shows the message if one is given. Switching
     * to SEQUENTIAL only changes the mode fields; no reordering happens in this method.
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
            // Shuffle the service's playlist only if its tracks differ from ours.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sequential shows the shuffle icon in the inactive accent colour; shuffle tints the icon with
     * the active text colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the list, updates the indicator and stores the mode name
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in the accent colour, ONE_TRACK the repeat-one icon in the
     * text colour, and ALL_TRACKS the plain icon in the text colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            switch (repeatMode) {
                case OFF:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Looks the seek bar up again on every call and enables it only while the service is on this
     * list. With a track loaded it sets the range to the duration, shows position and total time
     * (0:00 for -1) and starts the once-a-second updater while playing. The listener installed
     * here seeks the service only on user drags and only while it is on this list.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServiceOnPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServiceOnPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPause(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * statusText is updated even when no title view exists, so the saved state keeps the text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Play hands this list to the service and starts at the list's current index, or 0 without a
     * list. Previous and next go through the service when it is on this list; otherwise they only
     * move the local cursor and redraw the rows. The repeat indicator cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isServiceOnPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServiceOnPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
     * Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE, and also when
     * no TelephonyManager is available.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean isPhone = true;
        if (telephonyManager != null) {
            isPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isPhone;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as an adapter's NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Each entry's group id selects the action and its item id is the track position, which
     * onContextItemSelected reads back. Group 6 is track info, added only for a non-null item; 1
     * ringtone, offered only on devices with phone service; 2 notification sound; 3 alarm sound; 4
     * share.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtone && hasPhoneService()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotification) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarm) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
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

    /**
     * Names of the activities listed as possible parents, read from a string array resource.
     */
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Dispatches on the group id with the item id as the track position; an item id of -1 or an
     * unknown group goes to the superclass, and every known group returns true. Groups 1 to 3
     * first make sure settings may be written.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (showRingtone) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(REQUEST_RINGTONE_PERMISSIONS, itemId);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE_PERMISSIONS, itemId);
                        }
                    }
                    break;
                case 2:
                    if (showNotification) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(REQUEST_NOTIFICATION_PERMISSIONS, itemId);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION_PERMISSIONS, itemId);
                        }
                    }
                    break;
                case 3:
                    if (showAlarm) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(REQUEST_ALARM_PERMISSIONS, itemId);
                        } else {
                            requestWriteSettings(REQUEST_ALARM_PERMISSIONS, itemId);
                        }
                    }
                    break;
                case 4: {
                    // Shares the "listening to" text built from the track, or the app name text
                    // when that comes out empty; an index with no item gives a toast instead.
                    Intent intent = null;
                    if (showShareItem) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareSubject = buildListeningText(audioItem);
                                if (shareSubject.length() == 0) {
                                    shareSubject = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                    break;
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Only the item is stored here; the prepare step of the progress
                            // dialog starts the fetch.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                    break;
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Groups 11 and 12 start a download for downloadable, non-live items,
                            // with the last argument true for 11 and false for 12; without a bound
                            // cache service the request goes out as an intent with the same
                            // autoplay choice.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                }
                    break;
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                    break;
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                    break;
                case 14: {
                    playTrack(itemId);
                }
                    break;
                case 15: {
                    playTrack(itemId);
                }
                    break;
                // Pause
                case 16: {
                    // Pause and stop act only when the chosen row is the current track of the
                    // service's list.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                    break;
                // Stop
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                    break;
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean restartTrack;
                        // Restart seeks to 0 and resets the cached progress when the row is the
                        // current track on the service's list; otherwise only the cached progress
                        // is reset, which needs the cache service. Rows redraw when something
                        // changed.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            restartTrack = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            restartTrack = true;
                        }
                        else {
                            restartTrack = false;
                        }
                        if (restartTrack)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                }
                    break;
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                    break;
                default:
                    return super.onContextItemSelected(item);

            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Before API level 23 (M) no runtime write-settings grant exists, so this reports true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Remembers the action and track, then asks for confirmation. Yes opens the system
     * write-settings page for this package and onActivityResult resumes the action; no, any other
     * button and cancel clear the pending pair.
     */
    private void requestWriteSettings(int type, int pendingIndex) {
        this.pendingType = type;
        this.pendingIndex = pendingIndex;
        showConfirm(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // No.
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio197504.this.pendingType = -1;
                        Audio197504.this.pendingIndex = -1;
                        break;
                    // Yes.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev627090.app671081"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    default:
                        Audio197504.this.pendingType = -1;
                        Audio197504.this.pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio197504.this.pendingType = -1;
                Audio197504.this.pendingIndex = -1;
            }
        });
    }

    /**
     * Shows a confirmation with the given message; its callers switch on the DialogInterface
     * button constants passed to the click listener and clear pending state in the cancel
     * listener.
     */
    private void showConfirm(String messageText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this);
        Dialog dialog = builder.b(messageText).a(onClickListener).b(onClickListener).a(onCancelListener).b();
        dialog.show();
    }

    /**
     * Needs mounted external storage and a valid index. Live streams and, on devices without phone
     * service, ringtones are refused with a toast; otherwise the item, the list's folder and the
     * ringtone type go to SetRingtoneService.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used by this screen to labels; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The share entry becomes a permanent action with its icon when showShareAction is set and is
     * removed otherwise. The refresh entry is kept, and remembered in refreshItem for the spinner,
     * only when needRefreshAction is set, and a spinner requested earlier is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;
        if (showShareAction) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Replaces the refresh entry with an indeterminate progress view; before the menu exists the
     * request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Permission is read back from the system rather than from resultCode; when granted, the
        // pending action continues to the storage permission step, otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setAudioWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The track info dialog is built around a freshly inflated view stored in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; dismissing or cancelling it clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retVal = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this);
                builder = builder.a();
                retVal = builder.a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dlg, int button) {
                                showingTrackInfo = false;
                            }
                        }).a(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).b();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                retVal = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and removes the dialog so
                // the next request builds a fresh one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
                break;
            default:
                retVal = super.onCreateDialog(id);
                break;
        }
        return retVal;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A fetch still running is cancelled so its listener does not show a dialog for a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        boolean handled = true;
        switch (id) {
            // Builds the share text from the service's now-playing text, skipped when it equals
            // no_track, plus the item uri when shouldShareUri allows. Without a loaded track the
            // list's current item is used, and an empty result falls back to the app name text.
            case R.id.share: {
                String shareSubject = "";
                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                        shareSubject = getString(R.string.listening_to, titleText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (shareSubject.length() > 0) {
                            shareSubject += " ";
                        }
                        shareSubject += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareSubject = buildListeningText(playlist.getCurrentItem());
                }

                if (shareSubject.length() == 0) {
                    shareSubject = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                startActivity(intent);
            }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so updateAdapter can restore it
                // when the expanded list arrives.
                saveListIndex();
                expandPlaylist();
                break;
            // The shuffle entries report not handled, so the superclass also receives them after
            // the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat entries act only when a list exists; otherwise the superclass gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, with repeat-off
     * for any other mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id;
                switch (repeatMode)
                {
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
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are stored each time the screen leaves the
        // foreground.
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each optional section (artist, album, year, trackInfoShoutcast text,
     * description) shows its heading, divider line and text when its field is non-empty and is
     * hidden otherwise. For the progress dialog it starts the right fetch for trackInfoItem, or
     * posts the dialog's removal when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                View layout = trackInfoView;
                if (layout != null) {
                    TextView textView;
                    View headingView;

                    // An empty title falls back to the track_has_no_title string.
                    textView = (TextView) layout.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    headingView = layout.findViewById(R.id.artist_heading);
                    View lineView = layout.findViewById(R.id.artist_line);
                    textView = (TextView) layout.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = layout.findViewById(R.id.album_heading);
                    lineView = layout.findViewById(R.id.album_line);
                    textView = (TextView) layout.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = layout.findViewById(R.id.year_heading);
                    lineView = layout.findViewById(R.id.year_line);
                    textView = (TextView) layout.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = layout.findViewById(R.id.shoutcast_heading);
                    lineView = layout.findViewById(R.id.shoutcast_line);
                    textView = (TextView) layout.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = layout.findViewById(R.id.description_heading);
                    lineView = layout.findViewById(R.id.description_line);
                    textView = (TextView) layout.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll offset is applied in a posted runnable, after the
                            // description text has been laid out.
                            final ScrollView scrollView = (ScrollView) layout.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams fetch stream metadata unless their uri equals lastBadHtml, in which
                // case the dialog opens with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new TrackMetadataListener(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoDialogListener(this, item);
                    // Asset tracks are read through a file descriptor from the app assets, remote
                    // tracks through RemoteTrackInfoTask with the uri.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the list's folder; folder "tracks" with
                            // uri "a.mp3" opens "tracks/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * The request code is the pendingType value, and only the first grant result is read; the
     * pending pair is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Stores the pending action, then checks the storage permission. With permission granted the
     * sound is set at once and the pending pair cleared. Otherwise a rationale dialog asks first
     * when the system advises it, or the permission is requested directly with the type as request
     * code, and onRequestPermissionsResult finishes the action.
     */
    private void setAudioWithPermission(int type, int pendingIndex) {
        this.pendingType = type;
        this.pendingIndex = pendingIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirm(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio197504.this.pendingType = -1;
                                Audio197504.this.pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio197504.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio197504.this.pendingType);
                                break;
                            default:
                                Audio197504.this.pendingType = -1;
                                Audio197504.this.pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio197504.this.pendingType = -1;
                        Audio197504.this.pendingIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            switch (type) {
                case REQUEST_RINGTONE_PERMISSIONS:
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_PERMISSIONS:
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_PERMISSIONS:
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When coming back to a stopped screen with an expandable list, an EXPANDED status makes
        // the list expand again and a SAVED status reloads the file with a one-day age limit;
        // other statuses do nothing here.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus expandState = Audio197504_PlaylistManager.readStatus(this);
            if (expandState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expandState == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryDarkColor, int primaryColor) {
        // -1 means no dark swatch colour, so the controls background stays unchanged; the primary
        // colour, possibly -1, goes to applyColor.
        if (primaryDarkColor != -1) {
            toolbarColor = primaryDarkColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

        }
        applyColor(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 takes the text colour from the toolbar theme attribute, and any other value is used as
     * given. The accent is the theme's inactive variant of that colour, or the same colour when
     * the attribute is missing (resource id 0). Buttons and time labels get the text colour and
     * both indicators the accent; updateIndicators later re-tints the indicators by mode.
     */
    private void applyColor(int primaryColor) {
        if (primaryColor == -1) {
            int attrResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attrResource != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrResource));
            }
        } else {
            textColor = primaryColor;
        }

        accentColor = textColor;
        int attrResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attrResource != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attrResource), textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // Keys here must match those read back in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live dialog view, since the field is only
                // updated here and on restore.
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

    @Override
    protected void onStart() {
        // Binds to SoundboardService with its START action unless a bind exists or is pending, and
        // registers each receiver once; the null checks keep a receiver from being registered
        // twice.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev627090.app671081.audio.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app671081.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio197504.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev627090.app671081.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio197504.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(PLAYLIST_LOADED);
            intentFilter.addAction(PLAYLIST_NOT_LOADED);
            intentFilter.addAction(PLAYLIST_SAVED);
            intentFilter.addAction(PLAYLIST_EXPANDED);
            intentFilter.addAction(PLAYLIST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio197504.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Refreshes the controls from whatever service reference is held; the connection callback
        // refreshes them again after binding.
        updateSeekBar();
    }

    /**
     * Unsaved expandable playlists are saved before the receivers go away. Unbinding happens when
     * bound or while a bind is pending. View references are dropped so updateSeekBar and
     * setTrackTitle look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio197504_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running cache sync is cancelled; its loops check isCancelled before each item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        // Blinking stops before the receivers go, so the elapsed time is left visible.
        stopBlinking();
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

        trackTitleView = null;
        seekBar = null;
        // Clears the refresh spinner and any pending request for it.
        hideRefreshProgress();
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Wraps a description of the item in the listening_to string. A title with details gives for
     * example "Song (Artist, Album, 1999)", or "Song (Album)" with only an album, followed by the
     * uri when shouldShareUri allows. Without a title the uri alone is used, and with neither, or
     * a null item, the wrapped text is empty.
     */
    private String buildListeningText(AudioItem item) {
        String subjectText;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                subjectText = title;
                boolean hasDetails = hasArtist || hasAlbum || hasYear;
                if (hasDetails) {
                    subjectText += " (";
                }
                if (hasArtist) {
                    subjectText += artist;

                    if (hasAlbum) {
                        subjectText += ", " + album;
                    }
                    if (hasYear) {
                        subjectText += ", " + year;
                    }
                }
                else if (hasAlbum) {
                    subjectText += album;

                    if (hasYear) {
                        subjectText += ", " + year;
                    }
                }
                else if (hasYear) {
                    subjectText += year;
                }
                if (hasDetails) {
                    subjectText += ")";
                }
                if (item.shouldShareUri()) {
                    if (subjectText.length() > 0) {
                        subjectText += " ";
                    }
                    subjectText += item.uri;
                }
            }
            else {
                if (item.uri != null && item.uri.length() > 0) {
                    subjectText = item.uri;
                }
                else {
                    subjectText = "";
                }
            }
        }
        else {
            subjectText = "";
        }
        return getString(R.string.listening_to, subjectText);
    }

    // Brings the cache state of the playlist's items in line with the files on disk and the player's state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground and onPostExecute dereference it without a
         * null check.
         */
        Audio197504 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                // When caching is off, every item's downloaded flag is cleared; when it is on,
                // only those whose file is gone from disk.
                boolean keepOnDisk = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // With the service on another list, the empty item stands in for the current
                    // track, so no row matches it.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem item = activity.cacheService.getItem(url);
                                // For example, an item marked downloaded whose cached file was
                                // deleted is marked not downloaded and the rows redraw.
                                if (item.downloaded && !(keepOnDisk && activity.isCachedFileOnDisk(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued items start downloading when auto-download is on, as long
                                // as they are downloadable and not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track on this list gets its live state:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if (isSamePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the downloaded flags are checked.
                    int itemCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).downloaded
                                    && !(keepOnDisk && activity.isCachedFileOnDisk(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            // The boxed result tells onPostExecute whether the rows need a redraw; a cancelled
            // task skips the redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changed) {
            Boolean reload = (Boolean) changed;
            if (!isCancelled() && reload && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
