/*
 * Drives a music player screen: a RecyclerView lists a playlist, the buttons send play, pause,
 * stop, next and previous requests to a bound AudioService as start intents, and the service's
 * broadcasts repaint the seek bar, time labels and title. An expandable playlist is loaded,
 * expanded and saved in the background by Audio197518_PlaylistManager, which takes and returns
 * lists through its static current-playlist slot and answers by broadcast; otherwise the list is
 * built directly from resource arrays. onStart binds the service and registers the receivers, and
 * onStop undoes both. Shuffle and repeat modes persist in shared preferences and are copied onto
 * the local and service playlists.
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

public class Audio197518 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Shows the playlist. refreshPlaylistView creates its adapter once and afterwards only hands
     * it new playlists, and the broadcast, button and cache-sync handlers call
     * notifyDataSetChanged on it so the rows follow track and cache changes.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh item only while that item is in the options menu (needRefreshAction true),
     * and is null otherwise; startRefreshProgress checks it to decide between showing the spinner
     * now or deferring through progressRunning.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the busy spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner when it finds this set, and the flag is saved in
     * instance state so a spinner requested before rotation reappears afterwards.
     */
    private boolean progressRunning;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * this is set, and it is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    private ImageButton play, pause;
    /**
     * Ringtone request kind kept across the write-settings and storage permission round trips: 1
     * ringtone, 2 notification, 3 alarm, the same numbers as the context-menu groups and the
     * permission request codes. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position the pending ringtone request applies to, or -1 when none. It is set and
     * cleared together with pendingRequestCode and read by startSetRingtone after a permission is
     * granted.
     */
    private int pendingTrackIndex = -1;
    /**
     * When set, the next service connection or playlist refresh starts playback at track 0 and
     * then clears the flag, so the automatic start happens at most once per request.
     */
    private boolean pendingRefresh;
    /**
     * Whether the track arrays describe a playlist that the playlist manager must expand. It
     * decides whether onStop saves the list, whether onRestart reloads or re-expands it, and
     * whether onCreate loads from disk or builds the list from arrays.
     */
    private boolean playlistExpandable;
    /**
     * True from a configuration-change retain until the next onPause resets it.
     */
    private boolean retainingInstance;
    /**
     * True while the track info dialog (id 2) is open; both dialog buttons and cancel clear it. It
     * is saved across recreation, where it forces a fresh playlist load and lets onPrepareDialog
     * refill the dialog.
     */
    boolean showingTrackInfo;
    /**
     * These strings feed the track info dialog. setTrackInfo fills them, onSaveInstanceState
     * stores them, and onPrepareDialog for id 2 hides each heading whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * Parcelable, so a recreated activity restores it for onPrepareDialog to read; showTrackInfo
     * and a cancelled progress dialog clear it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears the reference once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI that isNewHtml treats as already seen: a live stream with this URI shows empty metadata
     * instead of starting a fetch. It is declared volatile so a value stored by another thread is
     * seen here.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is captured on save only while the
     * dialog is open, restored through a posted scrollTo, and reset to 0 whenever a new info
     * result is shown.
     */
    int trackInfoScrollY;
    private String statusText; // used to blank display on Stop

    private static boolean sEnabled = true;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * Class names the base activity treats as parents, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Builds the text shared for an item. A titled item gives "Title (Album, Artist, Year)" with
     * only non-empty parts kept, followed by its URI when shouldShareUri says so; an untitled item
     * gives just its URI, or an empty string when that is empty too; a null item gives an empty
     * string. Example: title "Song", no album, artist "Band", year "1999" yields "Song (Band,
     * 1999)". The result is always passed through the listening_to format string.
     */
    private String describeTrack(AudioItem trackItem) {
        String base = "";
        if (trackItem != null) {
            base = trackItem.title;
            if (base == null || base.length() <= 0) {
                base = trackItem.uri;
                if (base == null || base.length() <= 0) {
                    base = "";
                }
            }
            else {
                // Append album, artist and year
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;

                boolean hasAlbum = (album!=null) && (album.length()>0);
                boolean hasArtist = (artist!=null) && (artist.length()>0);
                boolean hasYear = (year!=null) && (year.length()>0);

                // The parenthesis is opened only when at least one part exists, and a comma is
                // written only between two present parts. So album and year without artist yield
                // "(Album, Year)" with no doubled or trailing comma.
                if (hasAlbum || hasArtist || hasYear) {
                    base += " (";
                    if (hasAlbum) {
                        base += album;

                        if (hasArtist) {
                            base += ", ";
                            base += artist;
                        }

                        if (hasYear) {
                            base += ", ";
                            base += year;
                        }
                    }
                    else if (hasArtist) {
                        base += artist;

                        if (hasYear) {
                            base += ", ";
                            base += year;
                        }
                    }
                    else if (hasYear) {
                        base += year;
                    }
                    base += ")";
                }

                // Remote items also share their URI
                if (trackItem.shouldShareUri()) {
                    if (base.length() > 0) base += " ";
                    base += trackItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, base);
    }

    /**
     * Applies AudioService broadcasts to the controls, but only while this screen's playlist
     * matches the service playlist (isPlaybackActive). Broadcasts about another list, or arriving
     * before the service connects, are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaybackActive()) {
                if ("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException for a missing extra, so every STATE_CHANGED broadcast
                    // must carry a valid state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state) {
                        // A new track is starting: the title is refreshed from the service, the
                        // pause button is shown, blinking stops so the time label is visible, and
                        // the position is reset to 0:00.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        // Paused keeps the current position on screen and makes the time label
                        // blink until playback resumes or stops.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Stopped clears the position and blanks the title, except when the title
                        // already shows the no_track text, which is left in place.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;

                        default:
                            break;
                    }

                    // Update the current item
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Repaint every row so the current-track marker follows the new state.
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED".equals(action)) {
                    // Only progress and the current-time label change here; the seek bar's maximum
                    // is set by updateSeekBar from the track duration.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev627090.app671081.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text falls back to no_track. While the service is stopped, any
                    // other text is replaced by an empty title unless the title is currently
                    // no_track, which matches the Stopped handling above.
                    String text = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                }
                else if (!"com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev627090.app671081.broadcast.ERROR".equals(action)) {
                    // Error broadcasts put their message in the title; a broadcast without a
                    // message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reused by showToast, so a new message replaces the one on screen instead of queueing another
     * toast.
     */
    private Toast toast = null;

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
     * Applies the playlist manager's results. A loaded or expanded list replaces the local one,
     * keeps the current repeat and shuffle modes, is pushed to the service and shown;
     * PLAYLIST_NOT_LOADED falls back to expanding; an ERROR with status ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev627090.app671081.Audio197518.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Keep the same repeat and shuffle modes.
                boolean hadPlaylist = true;

                // hadPlaylist ends false when there is no service or the service holds a list that
                // does not match the current one. A service with no list leaves it true, so the
                // service still receives the new list below.
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist))) {
                    hadPlaylist = false;
                }

                // Modes come from the preferences first, so they stay the user's choice even
                // though the loaded list carries its own modes, which are overwritten here.
                Playlist.RepeatMode saveRepeat = getRepeatMode();
                Playlist.ShuffleMode saveShuffle = getShuffleMode();
                // The manager hands the list over through its static slot rather than in the
                // intent; null means there is nothing to apply and the rest of this branch is
                // skipped.
                Playlist loadingPlaylist = Audio197518_PlaylistManager.getCurrentPlaylist();

                if (loadingPlaylist != null) {
                    playlist = loadingPlaylist;

                    playlist.repeatMode = saveRepeat;
                    playlist.shuffleMode = saveShuffle;

                    // Tell the service to update the active playlist
                    syncServicePlaylist(playlist);

                    // Refresh the UI
                    refreshPlaylistView();
                    updateModeIndicators();

                    // Save the playlist to disk
                    savePlaylist();

                    // After syncServicePlaylist the service gets this list object once more, with
                    // startIndex reset to 0, whenever it already held this playlist or had none.
                    if (hadPlaylist) {
                        // Update the service playlist in case there are any changes here as well
                        audioService.setPlaylist(Audio197518.this.playlist);
                        audioService.startIndex = 0;
                    }
                    // Reapply seek bar state for the new list; paused playback of this list
                    // resumes blinking because the paused state has no other trigger here.
                    updateSeekBar();
                    // Set the appropriate Play/Pause button.
                    if (audioService != null && isPlaybackActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }

                }

            }
            else if ("com.mivorio.dev627090.app671081.Audio197518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list exists, so one is built by expansion; expandPlaylist also
                // starts the spinner that PLAYLIST_EXPANDED later stops.
                expandPlaylist();
            }
            else if ("com.mivorio.dev627090.app671081.Audio197518.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as the loaded case, but without saving here, since expandPlaylist
                // asks the manager to save after expanding. The spinner stops whether or not a
                // list arrived.
                boolean hadPlaylist = true;

                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist))) {
                    hadPlaylist = false;
                }

                Playlist.RepeatMode saveRepeat = getRepeatMode();
                Playlist.ShuffleMode saveShuffle = getShuffleMode();
                Playlist loadingPlaylist = Audio197518_PlaylistManager.getCurrentPlaylist();

                if (loadingPlaylist != null) {
                    playlist = loadingPlaylist;

                    playlist.repeatMode = saveRepeat;
                    playlist.shuffleMode = saveShuffle;

                    // Tell the service to update the active playlist
                    syncServicePlaylist(playlist);

                    // Refresh the UI
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (hadPlaylist) {
                        // Update the service playlist in case there are any changes here as well
                        audioService.setPlaylist(Audio197518.this.playlist);
                        audioService.startIndex = 0;
                    }

                }

                stopRefreshProgress();
            }
            else if (!"com.mivorio.dev627090.app671081.Audio197518.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev627090.app671081.Audio197518.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only ERROR_EXPANDING has an effect, stopping the spinner; other statuses and
                // PLAYLIST_SAVED are ignored. PlaylistStatus.valueOf throws on a name it does not
                // know.
                String statusString = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Connects the bound service to the activity. On connect it takes the service from the binder,
     * refreshes the controls and reconciles the playlists; on disconnect it clears only
     * serviceBound, leaving audioService set until onDestroy.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // Get the service instance
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // The cast above assumes every service bound through this connection returns a
            // ServiceBinder whose reference holds an AudioService.
            serviceBound = true;
            updateSeekBar();
            // Set the appropriate Play/Pause button.
            if (isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If there is a new playlist in the service, use it.
            if (playlist != null && audioService != null) {
                // If the service already holds a non-empty list that matches ours, its object is
                // adopted so both sides share one list and one current index. If it holds no list
                // or an empty one, ours is given to it. A non-matching non-empty service list is
                // left as it is.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Play the first item
                if (pendingRefresh) {
                    // Start track 0 only once per pending request; the flag is cleared right after
                    // so a later reconnect does not restart playback.
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, selects the cache file "Audio197518_cache.dat" by name, so later cache lookups
     * refer to this screen's tracks; on disconnect, drops the status watcher along with the bound
     * flag.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // Get the cache service instance
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            cacheService.selectCache("Audio197518_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheStatusWatcher = null;
        }
    };

    /**
     * Set by the connection callback and cleared only in onDestroy; null before the first connect,
     * which is why every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The list this screen shows. isPlaybackActive compares it with the service list via matches
     * to decide whether the controls reflect actual playback.
     */
    private Playlist playlist;
    private AudioCacheLoader cacheStatusWatcher;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * serviceStarting is set when bindService is requested and serviceBound when the connection
     * arrives. onStart binds only while both are false, and onStop unbinds when either is set, so
     * a bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheServiceBound;

    /**
     * Feature switches for the context menu; each one gates both adding its entry and acting on
     * it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean blinkVisible = false;

    /**
     * Views cached on first use by the setters below. onStop drops trackTitleView and seekBar so
     * the next start looks them up again; trackInfoView belongs to the info dialog built in
     * onCreateDialog.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private View trackInfoView;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTimeText, so it can still be null
            // on an early tick.
            if (currentTimeView != null) {
                // blinkVisible holds the visibility for the next tick, so each run flips it:
                // visible, hidden, visible.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created during activity construction on the main thread, so runnables posted to it from info
     * fetches run dialog work on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once a second while it plays: it moves the seek bar and time label, then
     * reposts itself only if isPlaying is still true, so pausing or stopping ends the loop. A
     * position of -1 is passed to setProgress, which clamps it to the minimum, and the label shows
     * 0:00. With seekBar null after onStop, a pending run does nothing and does not repost.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Rotation of the default display, captured in onCreate.
     */
    private int displayRotation = -1;

    // Theming
    int appNameId = -1;
    private int primaryColor = 0xDFFFFFFF; /* Color used for buttons, text, and other high-contrast items. */
    /**
     * Dimmer color for the shuffle and repeat indicators when their mode is off. applyThemeColors
     * derives it from primaryColor through the toolbar theme; an indicator whose mode is on uses
     * primaryColor instead.
     */
    private int indicatorColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * Builds the controls, then restores dialog, title and spinner state from the bundle before
     * choosing the playlist source, because a shown or pending track info forces a fresh load. If
     * the playlist manager is already loading or expanding, no new request is sent and only the
     * spinner is restored; the list then arrives by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio197518_activity_title);

        // The controls come from a stub. setInflatedId(View.NO_ID) leaves the inflated root with
        // whatever id its layout gives it, and a null result hides the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);

            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // play and pause may already have been found by updatePlayPauseButtons, so they are looked
        // up only when still null; both places share the same cached views.
        if (play == null)
            play = (ImageButton) findViewById(R.id.play);
        if (play != null) {
            play.setOnClickListener(this);
        }

        if (pause == null)
            pause = (ImageButton) findViewById(R.id.pause);
        if (pause != null) {
            pause.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list is marked fixed-size, so RecyclerView skips relayout of itself when only row
        // contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            // No theme color selected - use the application default
            appNameId = AppStrings.getLabelId(this);
        }

        boolean createPendingTrackInfoProgress = false;
        if (savedInstanceState != null) {
            // Track Info handling must occur before playlist handling in case we have to reget the playlist
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // The key spelling here must match onSaveInstanceState exactly, as must every other
            // key read below.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A parcelled item means an info fetch was running when the old instance went away; it
            // is kept in pendingTrackInfoItem, which onPrepareDialog for id 3 reads.
            AudioItem pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                createPendingTrackInfoProgress = true;
                pendingTrackInfoItem = pendingItem;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Reshow the restored title and keep statusText in step with it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Restores whether the spinner is to start once the refresh item exists, whether that
            // item belongs in the menu at all, and whether the list is expandable.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every create, so no automatic start carries over from a previous instance.
        pendingRefresh = false;

        // A new load or build happens only while the manager is idle; otherwise the running job's
        // broadcast delivers the list to the receiver registered in onStart.
        if (!Audio197518_PlaylistManager.isLoadingOrExpanding(this)) {

            // Create the main list of tracks
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio197518_track_types, R.array.Audio197518_track_files);
            // Playlist.isExpandable decides from the track type and file arrays whether the
            // manager must expand them.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Check the age of the saved playlist
                boolean force = false;
                // The maximum age handed to the manager is 0 when track info is shown or pending
                // and 86400000 ms (24 hours) otherwise, so a shown or pending info dialog gets the
                // strictest freshness check.
                if (showingTrackInfo || createPendingTrackInfoProgress) {
                    force = true;
                }

                // Load from saved state
                loadPlaylist(force ? 0 : 86400000L);

            } else {

                // Use static items from arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The playlist id, expand mode, modes and owner class match those set in
                // expandPlaylist, so a list built here and one expanded by the manager describe
                // the same playlist.
                expander.playlistId = "Audio197518/playlist_671081_627090_197518";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio197518_track_files, R.array.Audio197518_track_titles, R.array.Audio197518_track_descriptions, R.array.Audio197518_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();

                // The list is built in place from the arrays and shown at once, with no manager
                // round trip and no broadcast.
                playlist = loaded.build();

                refreshPlaylistView();

            }


        }
        else {
            // Request the current playlist and check for differences
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, the expandable flag is recomputed
                // from the arrays; after recreation it already came from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio197518_track_types, R.array.Audio197518_track_files);
            }

            // If we are still running, restart the busy indicator
            if (Audio197518_PlaylistManager.isExpanding(this)) {
                // A running expansion will end with a broadcast that stops the spinner, so the
                // spinner is restarted now to match it.
                startRefreshProgress();
            }
        }

        // Use the volume keys to control streaming volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // initialize the background ad for toolbar mode
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // getDefaultDisplay can return null, in which case displayRotation stays -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 means no swatch color yet, so the theme's toolbar text color is used until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * A primaryColor of -1 means no swatch: the control bar keeps its background, and the text
     * color is still applied, with a text color of -1 again meaning the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int toolbarTextColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(toolbarTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before API 23 (M) there is no runtime write-settings grant, so true is returned; from M on
     * the answer comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * The share item is pinned to the action bar when sharing is enabled and removed otherwise.
     * The refresh item stays only for expandable playlists, and a spinner requested before the
     * menu existed is started now that the item does.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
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
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // startRefreshProgress clears progressRunning once it can attach the spinner to the
            // item.
            if (progressRunning) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries matching the current modes; any shuffle
     * mode other than SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the current shuffle and repeat modes
        MenuItem shuffleParentItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleParentItem != null) {
            SubMenu shuffleMenu = shuffleParentItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatParentItem = menu.findItem(R.id.repeat_mode);
        if (repeatParentItem != null) {
            SubMenu repeatMenu = repeatParentItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuID;
                switch (repeatMode) {
                    // default falls through to OFF, so an unrecognised repeat mode shows as off.
                    default:
                    case OFF:
                        menuID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuID = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuID = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(menuID);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Every key written here is read back in onCreate. The dialog scroll offset is stored only
     * while the info dialog is open; otherwise it is absent and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Each entry stores the row position as its item id and the action as its group id (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes. An invalid
     * position gets no entries at all. The info entry requires a non-null item, and the ringtone
     * entry also requires telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the action from the group id and the row from the item id. Ringtone kinds first need
     * write-settings access from API 23 on, then storage permission, and each path ends in
     * startSetRingtone. Every recognised group returns true even when its feature switch is off;
     * unknown groups and item id -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        Intent shareIntent = null;
        if (position != -1) {
            int type = item.getGroupId();
            boolean handled = false;
            switch (type) {
                case 1:
                    if (ringtoneEnabled) {
                        // With write-settings already allowed, go straight to the storage step;
                        // otherwise ask for the settings screen first, and onActivityResult
                        // resumes with the storage step using the remembered kind and row.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem currentTrack = playlist.getItem(position);
                            if (currentTrack != null) {
                                String body = describeTrack(currentTrack);
                                // If the description comes back empty, the share text names the
                                // app instead.
                                if (body.length() == 0) {
                                    body = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // The item reaches onPrepareDialog through pendingTrackInfoItem;
                            // showDialog(3) opens the progress dialog, and its preparation starts
                            // the fetch.
                            pendingTrackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                // Groups 11 and 12 download the row's item; live streams and non-downloadable
                // items are skipped. Group 11 passes true as the last download argument and
                // AUTOPLAY true in the intent, group 12 false in both. Without a connected cache
                // service the request goes to AudioCacheService as a DOWNLOAD intent.
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, true);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", trackItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, false);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", trackItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs a connected cache service; unlike downloads there is no intent
                // fallback, so without the service nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    handled = true;
                    break;
                // Groups 14 and 15 both play the row through playTrack.
                case 14:
                    playTrack(position);
                    handled = true;
                    break;
                case 15:
                    playTrack(position);
                    handled = true;
                    break;
                // Pause (16) and stop (17) act only when the row is the current track of the list
                // the service is playing; for any other row nothing is sent.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean onCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (onCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean onCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (onCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                // Resets the row's saved position to 0. The current track also seeks to 0 in the
                // service; another row changes only when the cache service is connected. The rows
                // are repainted only if a reset happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean onCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean bookmarked = false;
                        if (onCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            bookmarked = true;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            bookmarked = true;
                        }
                        if (bookmarked) {
                            // Update the playlist item
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;
                // Deletes the row's cached file, through the connected cache service or else
                // through a DELETE intent to AudioCacheService.
                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", trackItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }

            if (!handled)
                return super.onContextItemSelected(item);

        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * @return the saved repeat mode, falling back to the playlist, the audio service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Enum.valueOf never returns null, so with a preferences object present the stored name,
        // or OFF by default, is returned; the playlist and service fallbacks are reached only when
        // preferences are null. An unrecognised stored name makes valueOf throw.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * @return the saved shuffle mode, falling back to the playlist, the audio service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup order as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the
        // default.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Null or empty messages show nothing; the toast is created once with empty text and then only
     * retexted.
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
     * Binds SoundboardService, whose binder the connection casts to AudioService, unless a bind is
     * already pending or done. Each receiver is created only when null and onStop nulls them, so
     * onStart never registers one twice. updateSeekBar disables the seek bar until the service
     * connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is reread on every start, so a preference change made elsewhere applies
        // when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceStarting) {
                serviceStarting = true;
                Intent serviceIntent = new Intent("com.mivorio.dev627090.app671081.audio.action.START", null, this, SoundboardService.class);
                serviceIntent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The filter covers every action AudioServiceReceiver compares against, plus
        // TRACK_CHANGED.
        if (audioServiceReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.mivorio.dev627090.app671081.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, stateFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev627090.app671081.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app671081.Audio197518.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev627090.app671081.Audio197518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev627090.app671081.Audio197518.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev627090.app671081.Audio197518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev627090.app671081.Audio197518.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }

        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll row and playback state on every pause, so refreshPlaylistView can restore
     * the list position later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Order: save an expandable list unless the manager is already saving or expanding it, cancel
     * the cache sync task, unbind, unregister every receiver, stop blinking, drop cached views,
     * stop the spinner. audioService is not cleared here, only in onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio197518_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A pending bind is unbound too, so a connection requested but not yet delivered does not
        // outlive the stop.
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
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

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Dropping seekBar also ends the polling loop, because progressUpdater neither updates nor
        // reposts when seekBar is null; updateSeekBar looks both views up again later.
        trackTitleView = null;

        seekBar = null;

        // stop rotation of progress indicator in actionbar
        stopRefreshProgress();
    }

    /**
     * Cancels a running info fetch and clears the service reference the bound connection left
     * behind.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Marks that the activity is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * Coming back to an expandable list, the manager's saved status decides what happens: EXPANDED
     * starts a fresh expansion, SAVED reloads the saved file if it is no older than 24 hours, and
     * any other status does nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio197518_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // We need it to reload
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * A selectedColor of -1 means the toolbar theme's text color is used, keeping the previous
     * primaryColor when the theme attribute is missing. indicatorColor becomes the theme's
     * inactive variant of primaryColor. Play, pause, prev, next and the time and title texts get
     * primaryColor, and the shuffle and repeat buttons get indicatorColor until their update
     * methods recolor them.
     */
    private void applyThemeColors(int selectedColor) {

        // Choose the color that does not depend on what is playing.
        if (selectedColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                // Select a contrasting color.
                primaryColor = ThemeUtils.getTextColor(themedContext);
            }
        }
        else {
            primaryColor = selectedColor;
        }
        indicatorColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            // Select a color that stays visible against the toolbar background.
            indicatorColor = ThemeUtils.getInactiveColor(themedContext, primaryColor);
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(primaryColor);

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(primaryColor);

        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(primaryColor);
    }

    /**
     * A null TelephonyManager counts as having telephony, so only a device that reports
     * PHONE_TYPE_NONE is treated as without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present the spinner is shown at once and the deferred flag cleared;
     * otherwise progressRunning records the request for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressRunning = false;
        }
        else {
            progressRunning = true;
        }
    }

    /**
     * Clears the deferred flag even when there is no item, so a stop always cancels a pending
     * spinner start.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressRunning = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Forces the time label visible, since blinking may stop on a hidden tick; does nothing while
     * currentTimeView is still null.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Finds the seek bar if it was dropped, then shows position 0 and 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * True only with a connected cache service, a non-empty URI and an existing file at the
     * service's path for it; CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFilePresent(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Re-finds the seek bar on every call. When this list is the one playing and a track is
     * loaded, the maximum becomes the duration, position and labels are set, and the polling loop
     * starts if playing; a -1 position or duration shows 0:00. The change listener is reinstalled
     * each call. With no service, or another list playing, the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only when trackTitleView has not been
                    // looked up since it was last dropped, as after onStop or playTrack.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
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

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener on each call keeps it pointing at the current activity state;
                // it seeks only for user drags.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by polling and broadcasts arrives
                        // with fromUser false and would otherwise loop back into seekTo.
                        if (fromUser) {
                            if (audioService != null) {
                                // Only seek when this playlist is the one playing
                                if (isPlaybackActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Matches the buttons to the service's playing state now that the bar is enabled.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * statusText mirrors the title so it survives rotation and so the stop handling can tell
     * whether the no_track text is showing.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Shows pause only when playing and this list is the active one; every other case shows play.
     * Once both views exist, exactly one of them is visible after each call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlaybackActive()) {
            if (play == null)
                play = (ImageButton)findViewById(R.id.play);
            if (play != null) {
                play.setVisibility(View.GONE);
            }
            if (pause == null)
                pause = (ImageButton)findViewById(R.id.pause);
            if (pause != null) {
                pause.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (play == null)
                play = (ImageButton)findViewById(R.id.play);
            if (play != null) {
                play.setVisibility(View.VISIBLE);
            }
            if (pause == null)
                pause = (ImageButton)findViewById(R.id.pause);
            if (pause != null) {
                pause.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a connected service whose playlist matches the one shown here; every control
     * update and seek depends on this.
     */
    private boolean isPlaybackActive() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Stores the first fully visible row, 0 when none is, for refreshPlaylistView to scroll back
     * to, plus the playback state name and current index. It writes the activity's own
     * preferences, not the file that holds the modes, and commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        prefsEdit.putString("playerState", playlist.playbackState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestSettingsPermission. The result code is not used; the grant is checked again with
     * canWriteSettings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {

            // On a grant, the remembered ringtone kind and row move on to the storage permission
            // step; otherwise both are cleared.
            if (canWriteSettings()) {
                // Return from permission to change system settings - did they say yes?

                // If so, request the next step
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                // If not, don't do it
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the ringtone kinds. An empty grantResults counts as denied, and any
     * other code goes to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Called after the permit/deny callback
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, so each ringtone
        // action needs a fresh menu choice.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Needs mounted external storage, a playlist and a valid position. Live streams are refused,
     * and a ringtone (not a notification or alarm sound) is refused without telephony. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtone(int position, int ringtoneType) {

        // Confirm that we have external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            AudioItem selected = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    selected = playlist.getItem(position);
                }
                // An invalid position leaves selected null and reports that the item could not be
                // found.
                if (selected != null) {

                    // Streams can't be used
                    if (selected.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_ITEM", selected);
                        serviceIntent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its user-facing name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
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

    /**
     * True for any non-null URI different from lastBadHtml; a null URI counts as not new.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Remembers the request, then on confirmation opens the system write-settings screen for this
     * package with request code 50, which onActivityResult checks. Any other button or a cancel
     * drops the pending request.
     */
    private void requestSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // We need the permission!
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI names this app, so the settings screen opens this app's
                        // own write-settings toggle.
                        intent.setData(Uri.parse("package:com.mivorio.dev627090.app671081"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Give up
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Give up
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Without WRITE_EXTERNAL_STORAGE it asks for it, showing an explanation first when the
     * platform says one is due, and onRequestPermissionsResult finishes the request. With the
     * permission already granted it calls startSetRingtone right away and clears the pending
     * request. The ringtone kind doubles as the permission request code.
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        // In the explanation path the request code comes from pendingRequestCode at click time,
        // which was set above.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // We need the permission!
                                ActivityCompat.requestPermissions(Audio197518.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Give up
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Give up
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The file save permission is already allowed
            switch (requestCode) {
                case 1:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Callers pass one click listener whose switch handles BUTTON_POSITIVE and treats every other
     * button as a refusal, plus a cancel listener that also clears the pending request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this)
                .b(message)
                .a(listener)
                .b(listener)
                .a(cancelListener)
                .b()
                .show();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then scrolls to the row
     * saved by savePlaylistState. With pendingRefresh set and a service connected, track 0 starts
     * if the service is stopped, or paused on another list.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio197518));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Restore the list index
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // Needs both a list and a service; without the service the flag stays set for the
            // connection callback to act on.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean hadPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !hadPlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    // Keeps the service playlist in step with a newly loaded list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the service's playing track. If the
        // service list differs from the current list and does not match newPlaylist, it returns
        // without touching the service. Otherwise the current index is carried over: the service
        // list's own index if that item is the one playing, else the playing item's position in
        // newPlaylist, found by item and then by URI. Example: a stale service index with the
        // playing item now at position 2 sets newPlaylist's index to 2.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Restore the current track if we can.
                    int track = servicePlaylist.getCurrentIndex();
                    if (track == -1 || !AudioItem.areSame(servicePlaylist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            track = newPlaylist.indexOf(currentItem);
                            if (track == -1) {
                                track = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }

                // Whenever the service holds a list, its playback state is copied onto the new
                // list, even when the index was kept.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Play hands the local list to the service and starts it at the list's current index. Prev and
     * next go to the service only when this list is playing; otherwise they move the local cursor
     * and repaint. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to
     * OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            switch (view.getId()) {

                case R.id.play:

                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // With no playlist, index 0 is sent.
                        int position = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;

                case R.id.pause:

                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:

                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Without active playback the cursor moves locally only, so a later play starts
                // from the newly selected row.
                case R.id.prev:
                    if (isPlaybackActive()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlaybackActive()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Each press moves one step around the cycle and names the new mode in a toast.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode rmode = getRepeatMode();
                    switch (rmode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Negative positions, such as a row no longer bound, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Tells the audio player service to play a specific track of the current playlist.
     * @param position index of the track
     */
    private void playTrack(int position) {
        // The cursor is set first so the service, given this same list object, starts from it. The
        // item is checked through the adapter, which must show the same list; nothing is sent if
        // that row has no item or the service is missing.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = (adapter != null) ? adapter.getItem(position) : null;
        if (selected != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view lets updateSeekBar fill the title for the new track.
            trackTitleView = null;

            // If not yet bound, it binds with the play intent and the connection callback
            // refreshes the controls; otherwise the controls refresh now.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the manager to load the saved JSON list, accepting it only if no older than maxGoodAge
     * milliseconds; the playlist receiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * answer.
     */
    private void loadPlaylist(long maxGoodAge) {
        Intent loadPlaylistIntent = new Intent("com.mivorio.dev627090.app671081.Audio197518.PlaylistManager.action.LOAD", null, this, Audio197518_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197518_playlist.json");
        loadPlaylistIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", maxGoodAge);
        startService(loadPlaylistIntent);
    }

    /**
     * Puts an expander-built list carrying this screen's id and modes into the manager's static
     * slot, then sends the resource ids of the track arrays with saving after expansion requested.
     * The spinner starts here and stops on PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev627090.app671081.Audio197518.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio197518_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio197518/playlist_671081_627090_197518";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The slot must be set before startService, because the manager reads the list from there
        // rather than from the intent.
        Audio197518_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID", R.array.Audio197518_track_files);
        expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio197518_track_titles);
        expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio197518_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio197518_track_types);
        expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197518_playlist.json");
        expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshProgress();
    }

    /**
     * Saves through the manager's static slot; the list is placed there before the intent is sent,
     * and the file name matches loadPlaylist and expandPlaylist.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev627090.app671081.Audio197518.PlaylistManager.action.SAVE", null, this, Audio197518_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197518_playlist.json");
        // A null playlist is placed in the slot as it is.
        Audio197518_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // thread to sync the cache status
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground dereferences it without a check.
         */
        Audio197518 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks the list in the background and stops early when cancelled. It clears downloaded
         * flags whose file is gone or caching is off, resumes queued downloads when auto-download
         * is on, marks stale PLAYING or STREAMING entries STOPPED, and marks the current item
         * STREAMING, PLAYING or PAUSED. The returned flag says whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed;

            if (activity.playlist != null && activity.cacheService != null) {
                int count;
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean resumeQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameTrack = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // sameTrack being false keeps every row from being treated as current.
                    AudioItem currentItem = sameTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                // Get the status of this item from the cache
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Reset the downloaded flag if the file is not there
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFilePresent(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                // A queued entry is only resumed; a stale playing status is
                                // cleared only on entries that are not queued with auto-download
                                // on.
                                CacheItem.CacheState status = cacheItem.state;
                                if (resumeQueue && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!sameTrack || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item is marked even when it has no cache entry, so its
                            // row reflects live playback.
                            if (sameTrack && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No audio service - just make sure we don't have a file in the offline list that is not on disk
                    count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)
                                    && activity.cacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && activity.isCachedFilePresent(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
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

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Rows are repainted only if the walk changed something and the task was not cancelled
            // meanwhile.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // Refresh the UI view
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask syncTask;

    /**
     * Updates the local list, reshuffling it when turning shuffle on; then the service list, which
     * is reshuffled only if it lacks the same order as the local list; then the indicator, the
     * stored preference and the toast. Turning shuffle off only changes the mode flags; no earlier
     * order is restored here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Tell the service to update all the modes
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // If we don't have a playlist yet, or the service list does not match the UI list,
            // reshuffle the service list too
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Two lists already in the same order stay in step; otherwise the service list
                // gets its own shuffle.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", mode.name());
                prefsEdit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through its setter and the local list by field; the preference
     * is committed at once so getRepeatMode reads it back immediately.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Tell the service to update all the modes
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", mode.name());
                prefsEdit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle on recolors the current icon with primaryColor; SEQUENTIAL and any other mode reset
     * the icon and use the dimmer indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Update the shuffle mode indicator
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (mode) {

                case SHUFFLE:
                    shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. OFF and ALL_TRACKS use the plain icon and differ in
     * color, indicatorColor for off and primaryColor for all tracks.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // Update the repeat mode indicator
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Share prefers the service's now-playing text, unless it is the no_track text, plus a
     * sharable URI; without a loaded service track it describes the list's current item, and
     * failing both it names the app. Shuffle items leave handled false so the base class also sees
     * them, and repeat items count as handled only with a list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent = null;
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.share:
                String body = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (body.length() > 0)
                            body += " ";
                        body += currentItem.uri;
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        body = describeTrack(currentItem);
                    }
                }
                if (body.length() == 0)
                    body = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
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
                // The scroll row is saved first so refreshPlaylistView can scroll back to it once
                // the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;

            // Options-menu shuffle changes show no toast, unlike the shuffle button.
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Id 2 fills the info dialog: each of artist, album, year, the stream status and the
     * description shows its heading, rule and text only when non-empty, and hides all three
     * otherwise. Id 3 starts the fetch for pendingTrackInfoItem: live streams use
     * MetadataFetchTask unless isNewHtml rejects the URI, assets read their file descriptor, and
     * other items use RemoteTrackInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog alertDialog) {
        super.onPrepareDialog(id, alertDialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackInfoTitleText.setText(trackInfoTitle);
                    } else {
                        trackInfoTitleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView ttView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (ttView != null) {
                        ttView.setText(trackInfoArtist);
                        ttView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (ttView != null) ttView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                ttView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (ttView != null) {
                        ttView.setText(trackInfoAlbum);
                        ttView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (ttView != null) ttView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                ttView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (ttView != null) {
                        ttView.setText(trackInfoYear);
                        ttView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (ttView != null) ttView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                ttView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (ttView != null) {
                        ttView.setText(trackInfoShoutcast);
                        ttView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (ttView != null) ttView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView tvView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tvView != null) {
                        tvView.setText(trackInfoDescription);
                        tvView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the description is laid out;
                        // ScrollView clamps scrollTo to the content size, and before layout that
                        // could cut the restored offset.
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
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tvView != null) tvView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // The pending item is read here because managed dialogs get no arguments; a null item
            // leads to the no-info message below.
            final AudioItem trackItem = pendingTrackInfoItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // Stream item - is it new or incomplete?
                    if (isNewHtml(trackItem.uri)) {
                        // The fetch runs in the background and its callback receives this activity
                        // and item to report back.
                        pendingTrackInfoItem = trackItem;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio197518MetadataCallback(this, trackItem));
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{trackItem.uri});
                    }
                    else {
                        // A stream whose URI was already seen shows only the item's own title and
                        // description, with an empty status block.
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = trackItem;
                    TrackInfoListener cb = new Audio197518TrackInfoListener(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(cb);
                        trackInfoTask = assetTask;

                        try {
                            // An asset's path is prefixed with the playlist folder when one is
                            // set; for example folder "tracks" and URI "a.mp3" open
                            // "tracks/a.mp3".
                            String trackFilename = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                trackFilename = folder + "/" + trackFilename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFilename)});
                        } catch (IOException e) {
                            // On an open failure the fetch state is cleared, and the progress
                            // dialog is swapped for an error message on the handler, after
                            // onPrepareDialog returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        new android.support.v7.app.c.a(Audio197518.this)
                                                .b(getString(R.string.io_exception_message))
                                                .b()
                                                .show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(cb);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.uri});
                    }
                }
            }
            else {
                // Reached when the progress dialog is prepared with no pending item; the dialog is
                // removed and a message says no info is available.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            new android.support.v7.app.c.a(Audio197518.this)
                                    .b(getString(R.string.getting_track_info_no_stream_info))
                                    .b()
                                    .show();
                        }
                    });
                }
            }
        }
    }

    // Fills the track info fields shown by the track info dialog
    private void setTrackInfo(AudioItem trackItem, TrackMetadata trackMetadata) {
        // The empty check compares by identity, so it relies on TrackMetadata.empty() returning
        // one shared instance. Real metadata puts the stream's song title under the item title
        // after a blank line and builds the status block line by line. Artist, album and year are
        // always emptied, so their rows stay hidden, and the description always comes from the
        // item.
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            String sep = System.getProperty("line.separator");
            if (trackMetadata.getSongTitle().length() > 0) {
                trackInfoTitle = trackItem.title + sep + sep + trackMetadata.getSongTitle();
            } else {
                trackInfoTitle = trackItem.title;
            }
            // Status lines in order: online or offline, current and unique listeners, peak
            // listeners, maximum listeners, bitrate, joined by the platform line separator.
            trackInfoShoutcast = (trackMetadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + sep +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners)) + sep +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(trackMetadata.peakListeners)) + sep +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(trackMetadata.maxListeners)) + sep +
                    getString(R.string.metadata_bitrate, Integer.valueOf(trackMetadata.bitrate));
        }
        else {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * Clears the fetch state at once, then through handler replaces the progress dialog with the
     * info dialog, filled with fresh fields and scrolled to the top. Posting through the handler
     * lets it be called from any thread.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    setTrackInfo(trackItem, trackMetadata);

                    // Reset the scroll offset
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Id 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; closing or cancelling the dialog clears showingTrackInfo. Id 3 is an
     * indeterminate progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog alertDialog;

        switch(id) {

            case 2:

                // create alert dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // trackInfoView is replaced each time this dialog is created, so onPrepareDialog
                // always fills the views of the dialog being shown.
                alertDialog = new android.support.v7.app.c.a(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
                break;

            case 3:
                ProgressDialog progDialog = new ProgressDialog(this);
                alertDialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling removes the dialog only when a fetch is running, so the next
                // showDialog(3) builds a new dialog and its preparation starts a new fetch.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                alertDialog = super.onCreateDialog(id);
                break;
        }

        return alertDialog;
    }
}
