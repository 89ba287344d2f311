package com.mivorio.dev627090.app671081;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Audio197500 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean sPlaylistAutoSave = true;

    /**
     * Static and shared by every instance of this screen; isParentReachable asks it whether the
     * parent screen can be reached, passing this activity and the "material" key.
     */
    private static MivorioActivity.ActivityHelper sHelper = new MivorioActivity.ActivityHelper();

    /**
     * Holds -1 until onCreate resolves the label id through AppStrings.getLabelId; both share
     * paths pass it to AppStrings.getAppName to build the fallback text when no track can be
     * described.
     */
    int appNameId = -1;

    /**
     * Last swatch color received in onToolbarSwatchReady, which also paints it as the background
     * of the music controls layout.
     */
    private int toolbarColor;
    /**
     * Mirror of the text last passed to setTrackTitle. The Stopped and NOW_PLAYING_TEXT_CHANGED
     * branches compare it with the no_track string, and onSaveInstanceState stores it so a
     * recreated screen shows the same title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. Binding completes asynchronously
     * after onStart, so almost every control path checks it for null before using it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when the cache service connection completes. Downloads, deletes and progress resets call
     * it directly when it is present; when it is null, the download and delete menu paths start
     * AudioCacheService with an intent instead.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheScanTask cacheScanTask;
    /**
     * Content view of the track info dialog. It is inflated in onCreateDialog and searched again
     * in onPrepareDialog and onSaveInstanceState for the section views and the ScrollView.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. onSaveInstanceState reads it,
     * onPrepareDialog reapplies it with a posted scrollTo, and showTrackInfo resets it to 0 for a
     * newly fetched item.
     */
    int trackInfoScrollY;
    /**
     * Text for each section of the info dialog. A null or empty value hides that section's
     * heading, divider and text in onPrepareDialog, and all of them survive recreation through the
     * BUNDLE_TRACK_INFO_* keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. onContextItemSelected sets it before it shows the progress
     * dialog, and onPrepareDialog reads it to start the fetch. It is parcelled on save, so a
     * recreated screen can fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it; showTrackInfo clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile, so a write from any thread is seen by the UI thread's comparisons in isNewHtml.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources form a list that the playlist manager loads, expands and
     * saves. It chooses between asynchronous loading and the direct build in onCreate, and it
     * gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshAdapter call or service connection that has a list starts track 0
     * and then clears the flag.
     */
    private boolean refreshPending = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    // Playlist widgets
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Menu items
    private MenuItem refreshMenuItem;
    /**
     * Records a showProgress call made before the refresh item existed, so that
     * onCreateOptionsMenu can start the spinner once the menu is built. It is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it for expandable lists, and
     * it is saved across recreation.
     */
    private boolean needRefreshAction;
    // Views and widgets
    boolean showingTrackInfo;
    // Data model and adapter
    private Playlist playlist;
    private AudioCacheLoader cacheLoader;
    // Music bar controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Colors for enabled and disabled controls of the music bar. applyThemeColors replaces both,
     * and the shuffle and repeat indicators choose one of them according to the mode.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
     * serviceBindPending stops onStart from binding again while a bind is still in flight, and
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /**
     * Each flag decides whether onCreateTrackContextMenu adds that entry and whether
     * onContextItemSelected acts on it. The ringtone entry also needs a device with telephony.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When true, onCreateOptionsMenu shows the share item as an action-bar icon; otherwise the
     * item is removed from the menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, and
     * unregistered in onStop.
     */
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

    /**
     * Applies playback broadcasts from the audio service to the music bar and the rows. Every
     * action is ignored unless the service is playing this screen's list, so updates about another
     * list never reach these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isServicePlayingPlaylist()) {
                if ("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must hold the exact name of a PlaybackState constant,
                    // because Enum.valueOf throws for a null or unknown name.
                    String stateString = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing means a new track is loading: the title is taken from the
                        // service, the pause button is shown, any pause blinking stops with the
                        // clock left visible, and the bar and clock return to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            // BlinkTimer.stop does not restore visibility, so the clock is made
                            // visible here in case a blink had hidden it.
                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets the bar and clock and shows the play button. The title is
                        // cleared unless it already reads no_track, so that message stays on
                        // screen.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        case Playing:
                            // updateSeekBar reloads the max, position and times and restarts the
                            // once-a-second updater while the service is playing.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            // Paused shows the play button and starts blinking the clock, which
                            // continues until another state stops it.
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws all rows, so the rows can show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position goes straight into the seek bar, whose max updateSeekBar
                        // takes from the service's getDuration, and the clock text is formatted
                        // from the same value.
                        int position = intent.getIntExtra("com.mivorio.dev627090.app671081.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text becomes no_track. For a stopped service any other
                    // text is blanked unless the title already shows no_track, which matches the
                    // Stopped branch.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to update
                } else if ("com.mivorio.dev627090.app671081.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title only when the extra is present; without it
                    // the current title stays.
                    String message = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Receives the binding started in onStart and, when the service was not yet bound, in
     * playTrack.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; the service instance is read from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused on this list when the bind completes would
            // otherwise show a steady clock, so blinking starts here.
            if (isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases are handled. A service with no list, or an empty one, takes ours
                // without playing. A service holding a list that matches ours gives us its object,
                // so both sides share one list and one current index. A service playing another
                // list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no playlist--give it ours now
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Service is playing the same playlist already, use the service's list
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // The adapter must be switched too, or it would keep drawing the activity's
                    // previous object.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh that waited for the service starts the first track now and clears the
                // flag.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators read the modes from preferences, so they are correct whichever list
            // object is now in use.
            updatePlaybackIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder here as well, holding the cache service instance.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Selects this screen's cache file by its fixed name each time the binding completes.
            audioCacheService.selectCache("Audio197500_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // Losing the cache service also drops cacheLoader.
            cacheLoader = null;
        }
    };

    /**
     * Handles the load, expand, save and error broadcasts that the playlist manager sends for this
     * screen's list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app671081.Audio197500.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced. It counts as playing when the service
                // exists and either holds no list or holds one that matches the current list. For
                // example, a service with a null list gives true, so the loaded list is handed to
                // it below.
                boolean playingPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playingPlaylist = false;
                }
                // The modes come from preferences and override whatever the saved list carried, so
                // the user's choices survive every reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the result through a static getter rather than an intent
                // extra; a null result leaves the current list unchanged.
                Playlist savedList = Audio197500_PlaylistManager.getCurrentPlaylist();
                if (savedList != null) {
                    playlist = savedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist is already the loaded list at this point, so syncServicePlaylist
                    // compares the service's list with the new one.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updatePlaybackIndicators();
                    // The manager is asked to save straight away, so the stored list carries the
                    // modes just applied.
                    savePlaylist();
                    // If this list is playing, replace list with updated version
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isServicePlayingPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev627090.app671081.Audio197500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt from resources.
                // expandPlaylist also shows the refresh spinner until EXPANDED or ERROR_EXPANDING
                // arrives.
                expandPlaylist();
            } else if ("com.mivorio.dev627090.app671081.Audio197500.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except that nothing is saved here, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean playingPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playingPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedList = Audio197500_PlaylistManager.getCurrentPlaylist();
                if (savedList != null) {
                    playlist = savedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updatePlaybackIndicators();
                    // If this list is playing, replace list with updated version
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the getter returned null, so the spinner never outlives the
                // expansion.
                hideProgress();
            } else if ("com.mivorio.dev627090.app671081.Audio197500.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev627090.app671081.Audio197500.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant exactly, or valueOf
                    // throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only an expansion failure has a spinner to stop; other error statuses
                        // leave the screen as it is.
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

    /**
     * Each tick flips the clock between visible and invisible, with blinkOn holding the phase.
     * Stopping the timer leaves visibility as it was, which is why every caller sets the view
     * VISIBLE after stop.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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

    /**
     * Builds share text from an item: the title, then artist, album and year in parentheses joined
     * by commas, then the URI when the item allows sharing it. Without a title only the URI is
     * used. Example: title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)",
     * which is then placed into the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                trackDescription = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The first present field follows the bracket directly and each later one gets ",
                // " before it. For example, album "B" and year "1999" with no artist give " (B,
                // 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackDescription += " (";
                    if (hasArtist) {
                        trackDescription += artist;
                        if (hasAlbum) {
                            trackDescription += ", " + album;
                        }
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackDescription += album;
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasYear) {
                        trackDescription += year;
                    }
                    trackDescription += ")";
                }
                if (item.shouldShareUri()) {
                    // The space is only added when text precedes the URI.
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            } else {
                // With no title the URI is used alone; an item with neither gives an empty
                // description.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }
        // Even a null item yields the listening_to string applied to an empty description.
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Polls the service position once a second. It reposts itself only while isPlaying is true, so
     * pausing or stopping ends the loop and updateSeekBar starts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, so the clock shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar runs the next poll on the UI thread.
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Starts the storage step of a ringtone, notification or alarm request, or carries the request
     * out at once when storage access is already granted.
     */
    private void requestStoragePermissionFor(int type, int index) {
        // Kept on the activity because the rationale dialog and the permission result arrive later
        // in callbacks. -1 in both fields means nothing is pending.
        this.pendingType = type;
        this.pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, a confirmation is shown first and the
            // permission is requested only after the positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // The type doubles as the request code (1, 2 or 3), which
                                // onRequestPermissionsResult switches on to pick the ringtone
                                // type.
                                ActivityCompat.requestPermissions(Audio197500.this, permissions, Audio197500.this.pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any other button clears the pending request, so a later
                                // permission result cannot act on it.
                                Audio197500.this.pendingType = -1;
                                Audio197500.this.pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio197500.this.pendingType = -1;
                        Audio197500.this.pendingIndex = -1;
                    }
                });
            } else {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        } else {
            // Access is already granted, so the chosen type is set at once and the pending request
            // is cleared.
            switch (type) {
                case PERMISSION_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON list for this screen.
     * PlaylistManagerReceiver is registered for the LOADED and NOT_LOADED actions that report the
     * outcome.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197500.PlaylistManager.action.LOAD", null,
                this, Audio197500_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197500_playlist.json");
        // Bounds how old the saved file may be. onCreate passes PLAYLIST_MAX_AGE (one day) or 0,
        // and onRestart passes one day.
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Receives fetched metadata for an item and opens the info dialog. All dialog work is posted
     * to handler, which belongs to the UI thread, so this method may be called from any thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clearing the task and the item marks the fetch as done, so a later cancel of the
        // progress dialog finds no task and a save no longer parcels the item.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // With no metadata or the empty metadata object, the dialog shows only the
                    // item title and no server section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The song title goes under the item title after a blank line. For
                        // example, "Radio One" with song "Tune" gives "Radio One", an empty line,
                        // then "Tune".
                        String eol = System.getProperty("line.separator");
                        String title = metadata.getSongTitle();
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The server section is five lines, each ended by the line separator:
                        // online or offline, current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        String shoutcast = metadata.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        shoutcast += eol;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners));
                        shoutcast += eol;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(metadata.peakListeners));
                        shoutcast += eol;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                Integer.valueOf(metadata.maxListeners));
                        shoutcast += eol;
                        shoutcast += getString(R.string.metadata_bitrate,
                                Integer.valueOf(metadata.bitrate));
                        trackInfoShoutcast = shoutcast;
                    }
                    // This path does not fill artist, album or year, so they are blanked and their
                    // sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the views only when it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on the activity's list and on the service's list, updates the
     * indicator, stores the mode, and shows the message when one is given.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, String message) {
        /* Update the playlist on the UI thread, immediate effect */
        if (playlist != null) {
            // Shuffling the local list first lets the service check below see whether its list
            // already has the new order.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        /* Update the playlist on the service to apply change received from user */
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // When the service shares the activity's object, or holds a list already in
                    // the same order, that list was just shuffled above and is not shuffled again.
                    // A service list in a different order is shuffled on its own.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously and getShuffleMode reads this key, so the toggle in
                // onClick sees the new mode on the next tap.
                editor.putString(PREFERENCE_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only recolors the current image with the active color; the other modes reset the
     * image to the shuffle icon and use the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (mode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service first and the activity's list second, then updates the
     * indicator, stores the mode and shows the message when one is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String message) {
        /* Update the RepeatMode on the service first */
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        /* Update RepeatMode on the UI thread's list second */
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Put new mode in preferences so that it can be applied to new lists as they are loaded
        SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the active
     * color, and ALL_TRACKS the repeat icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both modes are read from preferences, so the indicators match what new lists will receive.
     */
    private void updatePlaybackIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Callers pass one click listener that branches on BUTTON_POSITIVE versus any other button,
     * and a cancel listener that clears the pending request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this).b(message).a(listener).b(listener).a(cancelListener).b().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing and while the service holds this list; any
        // other case shows the play button, so the two are never visible together.
        boolean showPause = playing && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the URI is present and differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URI counts as new, so live-stream metadata is fetched.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Finds the clock view lazily so it can be called before or after onStop has cleared cached
     * views.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Checks in order: external storage mounted, a list present, a valid index, not a live stream,
     * and a telephony device when the type is TYPE_RINGTONE. The first failing check shows its own
     * long toast.
     */
    private void setRingtone(int index, int type) {
        // Check media
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Check device type (phones support ringtones, not all tablets/wifi only)
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // The service receives the item, the list's folder and the
                            // RingtoneManager type as extras.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // getRingtoneTypeName throws for any type other than ringtone,
                        // notification or alarm, so only those three may reach this method.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reuses one Toast object, created on first use, so each new message replaces the text of the
     * same toast. Null or empty messages are dropped.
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
     * Records the request, then asks the user to allow writing system settings before the storage
     * step.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens this app's entry in the system screen. The
                                // result returns to onActivityResult under REQUEST_WRITE_SETTINGS
                                // (50).
                                intent.setData(Uri.parse("package:com.mivorio.dev627090.app671081"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio197500.this.pendingType = -1;
                                Audio197500.this.pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio197500.this.pendingType = -1;
                        Audio197500.this.pendingIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's current track when it
     * is playing the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. A service with no list receives the new
        // one directly, with no index or state carried across.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // This equals call is the test that separates "service already holds our
                // list" from "service holds some other list".
                if (!servicePlaylist.equals(playlist)) {
                    // A service playing some other list keeps it, and the method returns before
                    // handing anything over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own current index is kept when its slot still holds the
                    // playing item; otherwise the playing item is searched for in the new list,
                    // first with indexOf and then by URI. Example: the slot at index 2 no longer
                    // holds the playing item, which is found at 4 in the new list, so the new
                    // current index becomes 4. If neither search finds it, index is -1 and the new
                    // list keeps its own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state lets savePreferences store what the service is
                // actually doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: if access was granted, the storage step runs
        // for the pending request; otherwise the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestStoragePermissionFor(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finds the total-time view lazily, in the same way as setCurrentTime.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * -1 takes the active color from the toolbar theme; any other value is used as given. The
     * inactive color is the theme's inactive color for it, or the active color itself when no
     * toolbar theme is set.
     */
    private void applyThemeColors(final int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeColor = color;
        }
        // The inactive color falls back to the active color, so it holds a usable value when there
        // is no toolbar theme.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }
        // The transport buttons, the title and both clocks use the active color. The shuffle and
        // repeat indicators start inactive and are recolored by mode whenever
        // updatePlaybackIndicators runs.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from this screen's resource arrays, save it as
     * JSON and broadcast EXPANDED, and shows the refresh spinner meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197500.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio197500_PlaylistManager.class);
        // The shell is built without addTracks, unlike the direct build in onCreate; the four
        // resource array ids travel in the intent, and the modes come from preferences.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio197500/playlist_671081_627090_197500";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The manager receives the shell through its static setter before the service starts.
        Audio197500_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID", R.array.Audio197500_track_files);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio197500_track_titles);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio197500_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio197500_track_types);
        // Use JSON format to store expanded list
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197500_playlist.json");
        // Save after expanding
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgress();
    }

    /**
     * Maps a RingtoneManager type to the text used in messages, and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: "+ringtoneType);
        }
        return typeName;
    }

    /**
     * Records the text in statusText before updating the view, so the title survives recreation
     * even when the view was not found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, and
     * afterwards only swaps its list. It then restores the scroll position and honours a pending
     * refresh.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio197500));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The scroll position comes from the activity's own preference file (getPreferences),
            // which savePreferences writes, and not from the named file that holds the modes.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt(PREFERENCE_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (refreshPending) {
                if (playlist != null && audioService != null) {
                    boolean thisIsPlaying = playlist.matches(audioService.getPlaylist());
                    // The first track starts only when the service is stopped, or paused on
                    // another list, so a paused session of this list is not restarted.
                    if (audioService.isStopped() || (audioService.isPaused() && !thisIsPlaying)) {
                        playTrack(0);
                    }
                    refreshPending = false;
                }
            }
        }
    }

    /**
     * Returns the stored repeat mode, or OFF when none is stored. The later fallbacks to the list,
     * the service and OFF run only when preferences is null. A stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString(PREFERENCE_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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

    /**
     * Same rules as getRepeatMode, for the shuffle key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(PREFERENCE_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row and, when a list exists, its playback state and current
     * index, all in the activity's own preference file.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            // NO_POSITION (-1) comes back when no row is fully visible, for example with an empty
            // list, and is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREFERENCE_LIST_INDEX, firstVisible);
                    if (playlist != null) {
                        editor.putString(PREFERENCE_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFERENCE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the list exist and the list matches the service's list;
     * most controls branch on this.
     */
    private boolean isServicePlayingPlaylist() {
        boolean playingPlaylist = false;
        if (audioService != null) {
            if (playlist != null) {
                playingPlaylist = playlist.matches(audioService.getPlaylist());
            }
        }
        return playingPlaylist;
    }

    /**
     * A ringtone request waiting on a permission step: type is PERMISSION_RINGTONE,
     * PERMISSION_NOTIFICATION or PERMISSION_ALARM, and index is the playlist position. Both are -1
     * when nothing waits.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Before API 23 (M) there is no separate write-settings permission, so the answer is always
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Reports a phone only when the device has a TelephonyManager whose phone type is not
     * PHONE_TYPE_NONE; when getSystemService returns null it assumes a phone.
     */
    private boolean hasTelephony() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    /**
     * Named file that holds the shuffle and repeat modes; the list index, player state and current
     * track go to getPreferences instead.
     */
    private static final String PREFERENCE_FILE_NAME = "com.mivorio.dev627090.app671081.AudioActivity";
    private static final String PREFERENCE_LIST_INDEX = "listIndex";
    private static final String PREFERENCE_PLAYER_STATE = "playerState";
    private static final String PREFERENCE_CURRENT_TRACK = "currentTrack";
    private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys for the values written in onSaveInstanceState and read back in onCreate.
     */
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_START_PROGRESS_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * These values are also the permission request codes, so onRequestPermissionsResult can tell
     * the three ringtone types apart.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;
    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * A menu item's group id picks the action in onContextItemSelected, while its item id carries
     * the track index.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_TRACK = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;
    /**
     * 24 * 60 * 60000 ms = 86,400,000 ms, which is one day.
     */
    private static final long PLAYLIST_MAX_AGE = 24*60*60000L;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType preferenceState = PlayerType.STREAM;
    private Toast toast = null;
    private int lastRotation = -1;
    /**
     * Created with the activity on the UI thread, so the runnables posted to it run there.
     */
    private final Handler handler = new Handler();
    /**
     * Phase of the blinking clock; each tick of progressBlinker flips it.
     */
    private boolean blinkOn = false;

    /**
     * Builds the long-press menu for one row. Every entry uses the row index as its item id, so
     * onContextItemSelected knows which track was chosen; an invalid index gives an empty menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry is only offered when the row has an item.
                menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Setting a phone ringtone is only offered on devices with telephony; notification and
            // alarm sounds are offered on any device.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches a context-menu choice by group id, with the track index taken from the item id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        // -1 carries no track, so such items go to the superclass unchanged.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE: {
                    // Ringtone
                    if (ringtoneMenuEnabled) {
                        // Write-settings access comes first; once it is granted, onActivityResult
                        // continues with the storage step.
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(PERMISSION_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_RINGTONE, index);
                        }
                    }
                    break;
                }
                case MENU_GROUP_NOTIFICATION: {
                    // Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(PERMISSION_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_NOTIFICATION, index);
                        }
                    }
                    break;
                }
                case MENU_GROUP_ALARM: {
                    // Alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(PERMISSION_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_ALARM, index);
                        }
                    }
                    break;
                }
                case MENU_GROUP_SHARE: {
                    // Share
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            // Shares the chosen row's description as plain text through an
                            // ACTION_SEND chooser.
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null) {
                                String description = describeItem(shareItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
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
                    break;
                }
                case MENU_GROUP_TRACK_INFO: {
                    // Track info
                    if (playlist != null) {
                        AudioItem indexItem = playlist.getItem(index);
                        if (indexItem != null) {
                            indexItem.type.isLiveStream();
                            pendingTrackInfoItem = indexItem;
                            // pendingTrackInfoItem must be set before showDialog, because
                            // onPrepareDialog reads it to start the fetch.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                    // Download and play file
                    if (playlist != null) {
                        AudioItem downloadPlayItem = playlist.getItem(index);
                        // Only downloadable items that are not live streams are downloaded.
                        if (downloadPlayItem != null && downloadPlayItem.isDownloadable() && !downloadPlayItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // The third argument matches the AUTOPLAY extra of the intent path
                                // below: true here and false in the plain download case.
                                audioCacheService.download(downloadPlayItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", downloadPlayItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_DOWNLOAD: {
                    // Download file
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_CANCEL_DOWNLOAD: {
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null) {
                            audioCacheService.cancelDownload(downloadItem.uri);
                        }
                    }
                    break;
                }
                case MENU_GROUP_PLAY: {
                    // Play track
                    playTrack(index);
                    break;
                }
                case MENU_GROUP_PLAY_TRACK: {
                    // Play track
                    playTrack(index);
                    break;
                }
                case MENU_GROUP_PAUSE: {
                    // Pause
                    if (audioService != null && playlist != null) {
                        // Pause acts only when this list is playing and the row is its current
                        // track; other rows are ignored.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case MENU_GROUP_STOP: {
                    // Stop
                    if (audioService != null && playlist != null) {
                        // Stop uses the same test as pause, so stopping another row does nothing.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case MENU_GROUP_RESET: {
                    // Reset
                    if (audioService != null && playlist != null) {
                        boolean resetAudioTrack;
                        // The current track is also rewound in the player. The stored progress is
                        // cleared by the track's uri from getUri.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            resetAudioTrack = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            resetAudioTrack = true;
                        } else {
                            resetAudioTrack = false;
                        }
                        // Only a reset that changed something redraws the rows, so the progress
                        // shown for the track updates.
                        if (resetAudioTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_DELETE: {
                    // Delete file
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(index);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                // The bound service deletes directly; without it a DELETE intent
                                // carries the URI to AudioCacheService.
                                audioCacheService.deleteCachedFile(deleteItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", deleteItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Unknown groups go to the superclass, which decides the return value.
                    return super.onContextItemSelected(item);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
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
     * Handles the music bar buttons and the shuffle and repeat indicators, all wired to this
     * listener in onCreate.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always hands this list to the service, with the list's current index or
                    // 0, so the button replaces whatever list the service held.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list, previous and next go to the service; otherwise
                // only the local cursor moves and the rows redraw, without starting playback.
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio197500.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, so it flips between SEQUENTIAL and SHUFFLE;
                // any other value goes to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    case SHUFFLE:
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                    default:
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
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
     * Inflates the music bar, wires the controls, restores saved state, then builds the list or
     * has the manager load it. Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio197500_activity_title);

        // Music bar

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls are inflated from a stub, and the stub is hidden when inflation
        // yields no view.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id set in its layout.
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

        // List view

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when only the content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppStrings.getLabelId(this);
        }

        boolean gettingInfo = false; // showing dialog
        // Track info, title and progress flags are restored from the bundle before the list is
        // built.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);

            pendingTrackInfoItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            // A fetch in flight or an open info dialog both count, and either one makes the load
            // below use a max age of 0.
            gettingInfo = pendingTrackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                // The title is applied straight away, so the music bar shows it before the service
                // connects.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
        }

        // Any refresh request from a previous instance is dropped here.
        refreshPending = false;

        // When the manager is not already busy, expandable lists load asynchronously and all
        // others are built here from the four resource arrays.
        if (!Audio197500_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio197500_track_types, R.array.Audio197500_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = PLAYLIST_MAX_AGE;
                if (showingTrackInfo || gettingInfo) {
                    maxAge = 0L;
                }
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio197500/playlist_671081_627090_197500";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio197500_track_files,
                        R.array.Audio197500_track_titles,
                        R.array.Audio197500_track_descriptions,
                        R.array.Audio197500_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                // Built directly, with the modes from preferences, and shown at once through
                // refreshAdapter.
                playlist = trackExpander.build();
                refreshAdapter();
            }
        } else {
            // The playlist manager is already loading or expanding the playlist
            if (savedInstanceState == null) {
                // Only a fresh start computes these values; a restore already read them from the
                // bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio197500_track_types, R.array.Audio197500_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While an expansion is already running, the spinner is shown, or deferred until the
            // menu exists.
            if (Audio197500_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation at creation is stored in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the active color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs; their contents are filled in onPrepareDialog, which runs
     * each time one is shown.
     */
    @SuppressLint("InflateParams")
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this);
                builder.a();
                builder.a(trackInfoView);
                // Both ways of closing the dialog clear showingTrackInfo, so a closed dialog is
                // not saved as open.
                builder.a(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }

                });
                builder.a(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.b();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch and forgets the item, so a recreated screen does not
                // fetch again. Nothing happens when no task is running.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Inflates the options menu, then keeps or removes the share and refresh items according to
     * the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            // Show share action in action bar if enabled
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

        // The refresh item is captured here, so a showProgress call deferred through
        // startProgressWhenReady can now show the spinner.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and menu on to the superclass's own menu method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any fetch, stops the blinking and drops the service reference; the binding itself
     * was already released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        if (progressBlinker != null) {
            progressBlinker.stop();
        }

        audioService = null;
    }

    /**
     * Handles the options menu items; anything not marked handled also goes to the superclass.
     */
    @SuppressWarnings("incomplete-switch")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String description = "";
                // Share prefers the service's now-playing text plus the item URI when allowed,
                // then the local current item, and finally the app name. The no_track text is
                // never shared as a title.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (trackItem.shouldShareUri()) {
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += trackItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeItem(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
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
            case R.id.refresh:
                // The scroll position and current track are saved before the list is rebuilt.
                savePreferences();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat choices are marked handled only when a list exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Preferences are saved whenever the screen leaves the foreground, so refreshAdapter can
        // restore the scroll position later.
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown: for the info dialog it fills the sections, and for
     * the progress dialog it starts the fetch for pendingTrackInfoItem.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty title falls back to the track_has_no_title text instead of
                        // hiding the row.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistHorizontal = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, server, description) shows its heading,
                    // divider and text only when its value is non-empty, and is otherwise set to
                    // GONE.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistHorizontal != null) {
                            artistHorizontal.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistHorizontal != null) {
                            artistHorizontal.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumHorizontal = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumHorizontal != null) {
                            albumHorizontal.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumHorizontal != null) {
                            albumHorizontal.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearHorizontal = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearHorizontal != null) {
                            yearHorizontal.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearHorizontal != null) {
                            yearHorizontal.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastHorizontal = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastHorizontal != null) {
                            shoutcastHorizontal.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastHorizontal != null) {
                            shoutcastHorizontal.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionHorizontal = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionHorizontal != null) {
                            descriptionHorizontal.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling earlier would be limited by the old height.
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionHorizontal != null) {
                            descriptionHorizontal.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem infoItem = pendingTrackInfoItem;
            if (infoItem != null) {
                // Live streams fetch server metadata. Other items read tags, from an asset file
                // descriptor when the item is an asset and from the URI otherwise.
                if (infoItem.type.isLiveStream()) {
                    // See if there is a Shoutcast/Icecast URL to parse
                    if (isNewHtml(infoItem.uri)) {
                        pendingTrackInfoItem = infoItem;
                        MetadataFetchTask.LoadCallback listener = new Audio197500MetadataCallback(this, infoItem);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{infoItem.uri});
                    } else {
                        // Last URL was bad, don't get again
                        showTrackInfo(infoItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = infoItem;
                    TrackInfoListener listener = new Audio197500TrackInfoListener(this, infoItem);
                    if (infoItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            final String assetName = infoItem.uri;
                            // The path joins a non-empty folder and the asset name, for example
                            // "music" and "a.mp3" give "music/a.mp3".
                            final String folder = playlist != null ? playlist.folder : null;
                            String fullPath = assetName;
                            if (folder != null && !"".equals(folder)) {
                                fullPath = folder + "/"+ assetName;
                            }
                            // openFd throws IOException when the path is missing, and the catch
                            // below then shows title-only info.
                            AssetFileDescriptor afd = getAssets().openFd(fullPath);
                            task.execute(new AssetFileDescriptor[]{afd});

                        } catch (IOException e) {
                            // On failure the fetch is marked done and the title-only dialog is
                            // posted, so it opens after the progress dialog is removed.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(infoItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{infoItem.uri});
                    }
                }
            } else {
                // With no item there is nothing to wait for, so removal of the progress dialog is
                // posted to run after this callback returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                MenuItem modeItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = repeatMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending type, so each case sets that ringtone type for pendingIndex
     * when the first result is a grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending values are cleared for every request code, granted or not, so a later result
        // cannot reuse them.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Returning to an expandable list refreshes ads, then reloads the list from the manager's last
     * status: EXPANDED expands again and SAVED loads the saved file with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio197500_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(PLAYLIST_MAX_AGE);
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
        // Marks that the instance is being carried over a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the title and the progress flags for the restore in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a fetch is in flight, and onCreate treats its
        // presence as a reason to fetch again.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the dialog only while it is shown; otherwise no offset is
        // written and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(BUNDLE_START_PROGRESS_READY, startProgressWhenReady);
        outState.putBoolean(BUNDLE_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Binds to the audio service and registers the three receivers, then refreshes the seek bar
     * from whatever service state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        preferenceState = PodcastPreferences.getPlayerType(this);

        // Connecting to service

        if (!serviceBound) {
            // The pending flag stops a second bind while the first is still in flight;
            // onServiceConnected sets serviceBound when it completes.
            if (!serviceBindPending) {
                serviceBindPending = true;
                // BIND_AUTO_CREATE creates the service when needed, and the connection reports to
                // audioServiceConnection.
                Intent bindIntent = new Intent("com.mivorio.dev627090.app671081.audio.action.START", null, this, SoundboardService.class);
                bindIntent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
                bindService(bindIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }

        // Registering receivers

        if (audioServiceReceiver == null) {
            // Each receiver is created only when null, and onStop unregisters and nulls it, so
            // every registration pairs with one unregistration.
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev627090.app671081.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev627090.app671081.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter listIntentFilter = new IntentFilter("com.mivorio.dev627090.app671081.Audio197500.PlaylistManager.broadcast.PLAYLIST_LOADED");
            listIntentFilter.addAction("com.mivorio.dev627090.app671081.Audio197500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            listIntentFilter.addAction("com.mivorio.dev627090.app671081.Audio197500.PlaylistManager.broadcast.PLAYLIST_SAVED");
            listIntentFilter.addAction("com.mivorio.dev627090.app671081.Audio197500.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            listIntentFilter.addAction("com.mivorio.dev627090.app671081.Audio197500.PlaylistManager.broadcast.ERROR");
            listIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, listIntentFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves the list, cancels the cache scan, then releases the binding and all three receivers,
     * which onStart creates again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager reports that it is saving or expanding.
        if (playlistExpandable) {
            if (!Audio197500_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheScanTask != null) {
            cacheScanTask.cancel(true);
            cacheScanTask = null;
        }

        // Unbinding and unregistering services

        if (serviceBound || serviceBindPending) {
            unbindService(audioServiceConnection);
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
        // Dropping the cached views forces fresh lookups; a null trackTitleView also lets
        // updateSeekBar set the title again.
        trackTitleView = null;

        seekBar = null;

        // The spinner is cleared because the receiver that would stop it is gone.
        hideProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        // -1 means no swatch color, so the music bar background is left unchanged.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        // textColor is passed on as given, so -1 makes applyThemeColors fall back to the theme's
        // color.
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Plays the track at a position: marks it current in the local list, hands the list to the
     * service and sends a play intent with the index. Nothing is sent without an adapter item or a
     * service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter rather than the list, so a position with no row does
        // nothing.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling trackTitleView makes the next updateSeekBar take the title from the service.
            trackTitleView = null;
            // When the service is not bound, the same intent is also used to bind, and the
            // connection then refreshes the bar.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Places the current list in the manager's static slot, then asks the manager to save it as
     * this screen's JSON file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev627090.app671081.Audio197500.PlaylistManager.action.SAVE", null,
                this, Audio197500_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197500_playlist.json");
        Audio197500_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return sHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * When the refresh item does not exist yet, the request is remembered so onCreateOptionsMenu
     * can show the spinner later.
     */
    private void showProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred request is always cleared, so a spinner hidden early does not appear later.
     */
    private void hideProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Zeroes the bar and clock without asking the service; used when playback stops.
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
     * Refreshes the bar from the service. It is enabled only while the service plays this list,
     * and then takes its max, position and both times from the service and restarts the polling
     * loop.
     */
    private void updateSeekBar() {
        // The bar is looked up on every call, because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isServicePlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's max is the service's duration, so positions from the service and
                    // from the POSITION_CHANGED broadcast fit its range.
                    seekBar.setMax(audioService.getDuration());
                    // The title is set from the service only after trackTitleView was dropped, by
                    // onStop or playTrack.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0); // could be -1
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown, and the total time then shows 0:00.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call. It seeks the service only for user
                // drags while this list plays, but the clock always follows the user's drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // Initiated by the user, so update the current playback time display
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
                // The play and pause buttons are synced with the service at the end of every
                // refresh.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Runs in the background to reconcile cache entries with files on disk and with playback. When
     * any entry changed, it redraws the rows on the UI thread.
     */
    final class CacheScanTask extends AsyncTask<Object, Object, Object> {
        Audio197500 audio;

        @Override
        protected Object doInBackground(Object... params) {
            boolean viewsUpdated = false;
            // Without a list or a bound cache service there is nothing to check, and the result is
            // false.
            if (audio.playlist != null && audio.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audio.audioService != null) {
                    boolean audioServiceIsPlaying = audio.playlist.matches(audio.audioService.getPlaylist());
                    // When the service plays another list the current item is AudioItem.empty(),
                    // and isCurrent is further guarded by audioServiceIsPlaying below.
                    AudioItem currentItem = audioServiceIsPlaying ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = audio.playlist.size();
                    // isCancelled is checked before every item, so the cancel in onStop ends the
                    // loop early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (audio.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(url);
                                // Check for downloaded file missing from cache
                                if (cacheItem.downloaded) {
                                    // An entry counts as missing when caching is off, the URL is
                                    // empty, or no file exists at its cache path; each case clears
                                    // the downloaded flag.
                                    boolean fileExists = cachingEnabled && audio.audioCacheService != null &&
                                            url != null && url.length() > 0 &&
                                            new File(audio.audioCacheService.getPath(url)).exists();
                                    if (!fileExists) {
                                        audio.audioCacheService.setDownloaded(url, false);
                                        viewsUpdated = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto download on, queued entries start downloading when
                                // they are downloadable and not live streams.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audio.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on an entry that is not the
                                    // current track of this list is reset to STOPPED.
                                    if (!audioServiceIsPlaying || !isCurrent) {
                                        audio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        viewsUpdated = true;
                                    }
                                }
                            }
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing and PAUSED when paused; a stopped service leaves it.
                            if (audioServiceIsPlaying && isCurrent) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        viewsUpdated = true;
                                    } else {
                                        audio.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        viewsUpdated = true;
                                    }
                                } else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    viewsUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Service is not running, only check downloaded files
                    int itemCount = audio.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (audio.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = cachingEnabled && audio.audioCacheService != null &&
                                            url != null && url.length() > 0 &&
                                            new File(audio.audioCacheService.getPath(url)).exists();
                                    if (!fileExists) {
                                        audio.audioCacheService.setDownloaded(url, false);
                                        viewsUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (audio.playlist != null) {
                    AudioCacheService cacheService = audio.audioCacheService;
                }
            }
            // true tells onPostExecute that some entry changed and the rows need redrawing.
            return Boolean.valueOf(viewsUpdated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // Runs on the UI thread and does nothing after cancellation or when no entry changed.
            if (!isCancelled() && updated.booleanValue()) {
                if (audio.recyclerView != null) {
                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
