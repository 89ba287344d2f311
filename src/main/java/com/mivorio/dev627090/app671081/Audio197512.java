/*
 * Runs an audio player screen that lists a playlist in a RecyclerView, binds to a playback service
 * and keeps the play, pause, seek, shuffle and repeat controls in step with that service's
 * broadcasts. The playlist is either built at once from resource arrays or, when expandable,
 * loaded, expanded and saved by a separate playlist manager service whose results come back
 * through PlaylistManagerReceiver. Shuffle and repeat choices are kept in a private preferences
 * file and pushed onto both the local playlist and the service's playlist; onServiceConnected
 * adopts the service's playlist instance when it matches. Track context menus set a track as
 * ringtone, notification or alarm sound after a write-settings then storage permission chain,
 * share a description, show track or stream metadata in a dialog, and drive cache downloads.
 * onStart binds and registers the receivers and onStop saves, unbinds and unregisters them, so
 * every receiver exists only between those two calls.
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

public class Audio197512 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    //region Constants
    private static final long DAY_IN_MILLISECS = 1000 * 60 * 60 * 24;
    private static final String TAG = "Audio197512";
    /**
     * Named preferences file that holds only the shuffle and repeat modes; the list position and
     * track state are written to the activity's own getPreferences store instead, so the two
     * groups are read back from different files.
     */
    private static final String PREFS_FILE = "com.mivorio.dev627090.app671081.AudioActivity";
    /**
     * This key and the two below are written by savePlaylistState into getPreferences; the list
     * index is read back by updateRecyclerAdapter to restore the scroll position.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Both mode keys store enum constant names from name() and are parsed back with valueOf in
     * getRepeatMode and getShuffleMode, so renaming a constant breaks values already saved.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate, so the title text, a
     * deferred spinner request, the refresh action and the expandable flag survive recreation.
     */
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    //endregion

    //region Static Fields
    private static boolean featureEnabled = true;
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    //endregion

    private int toolbarColor;
    /**
     * Filled from the binder in onServiceConnected and nulled in onDestroy; almost every control
     * path checks it for null because clicks and broadcasts can arrive before binding has
     * finished.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Set only through cacheConnection; when it is null the download and delete context actions
     * fall back to starting AudioCacheService with an intent, while cancel and reset need it.
     */
    private AudioCacheService cacheService;
    /**
     * Cancelled and cleared in onStop; the task's item loop checks isCancelled on every step, so
     * cancelling stops it between items.
     */
    private Audio197512.CacheSyncTask cacheSyncTask;
    /**
     * True when the resource arrays describe a playlist that has to be expanded by the playlist
     * manager; it switches onCreate, onStop and onRestart between the manager path and the static
     * list built in place.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are available; it is
     * consumed in onServiceConnected or updateRecyclerAdapter, and onCreate resets it to false.
     */
    private boolean pendingTrackStart;
    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause clears it.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Held only while the options menu contains a refresh action; while it is null, spinner
     * requests are remembered through startProgressWhenReady instead of shown.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * show it later; it is saved in the bundle so a rotation mid-refresh keeps the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it becomes true when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    private AudioCacheLoader pendingTask;
    /**
     * The seek bar is looked up again on every updateSeekBar call and nulled in onStop, as is the
     * title view; the other views below are found lazily on first use by the setters that need
     * them.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the app label resource, which share text falls back to when
     * nothing is playing.
     */
    int appNameId = -1;
    /**
     * These two remember which sound type and which track a set-as flow is for while the user is
     * away in a dialog, the system settings screen or the permission prompt; -1 means no flow is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on the first showToast call and reused afterwards, with only its text replaced.
     */
    private Toast toast = null;
    /**
     * Start values that applyThemeColors replaces from the toolbar theme or the palette swatch;
     * the active tint marks enabled shuffle and repeat states and the inactive tint marks disabled
     * ones.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * serviceStarting is set as soon as bindService is called and serviceBound once the connection
     * arrives; onStart checks both so it does not bind again while a bind is still pending, and
     * onStop unbinds if either one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Feature switches checked both when the track context menu is built and again when one of its
     * items is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the blinking time label; it flips on every blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted to it run there; fetch
     * callbacks post through it before they touch dialogs or views.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Connection to the playback service; it is bound in onStart and playTrackAt and released in
     * onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder exposes the service through the reference in serviceReference; the cast
            // assumes the bound service is an AudioService.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
            serviceBound = true;

            // Broadcasts that arrived before binding were dropped because isPlayingCurrentPlaylist
            // needs the service, so the controls are refreshed right away.
            updateSeekBar();
            // A service already paused on this playlist restarts the blinking time display that
            // onStop had stopped.
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // Check if the current audioService is playing the same playlist
            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                // An idle service with no playlist, or an empty one, receives this activity's
                // playlist with autoplay turned off and its start index at 0.
                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else  {
                    // When the service already holds an equivalent playlist, the activity switches
                    // to the service's own instance, so both sides share one current index and
                    // playback state, and the list adapter is pointed at that instance too.
                    if (playlist.matches(existingPlaylist)) {
                        playlist = existingPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(existingPlaylist);
                    }
                }
                // A start requested before the service was bound is carried out here and then
                // cleared, so it runs once.
                if (pendingTrackStart) {
                    playTrackAt(0);
                    pendingTrackStart = false;
                }
            }

            // Icons are refreshed from the saved preferences once the service is available to the
            // icon code.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it selects this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
            cacheServiceBound = true;
            // The cache file name is built from TAG, giving "Audio197512_cache.dat", so this
            // screen's cache data is kept apart.
            cacheService.selectCache(TAG + "_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // A pending loader depends on the connection, so it is dropped with it.
            pendingTask = null;
        }
    };

    /**
     * Each tick flips the current time label between visible and hidden, making a paused track's
     * time blink; the playback state handlers start and stop it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // The visibility is applied before the flip, so with blinkVisible starting false
                // the first tick hides the label and the next one shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays; it reschedules itself only when isPlaying is
     * true, so the loop ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;

            int position = audioService.getPosition();  // -1 when there is no position
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                // With no position the raw -1 is handed to the seek bar while the label shows
                // 0:00.
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Last text given to setTrackTitle; it is saved in the bundle and compared with the no_track
     * string to decide whether a stop or a new now-playing text blanks the title.
     */
    private String statusText;

    //region Track Info Fields and Methods
    private static final int TRACK_INFO = 2;
    /**
     * Dialog ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog
     * fills it or starts the work behind it.
     */
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, restored by a posted scrollTo when the description section
     * is shown.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is meant to be visible; both dismiss paths clear it, and
     * onPrepareDialog fills the view only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Section texts for the info dialog; a null or empty value hides the matching heading, divider
     * line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched; it survives recreation as a Parcelable, which also
     * makes onCreate treat the track info as being restored.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Address whose metadata request gave no usable result; volatile because the fetch callbacks
     * can write it from another thread, and saved in the bundle so the skip survives recreation.
     */
    volatile String lastBadHtml;
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESC = "TrackInfoDescription";

    /**
     * Builds the share line by putting a composed description into the listening_to format string.
     * With title "Rain", album "Live", artist "7" and year "1999" the inner text is "Rain (Live,
     * 7, 1999)"; with only a year it is "Rain (1999)"; with none of the three it is just "Rain".
     * An item without a title falls back to its uri, and a null item gives an empty inner text,
     * though the format string still adds its own words.
     */
    private String describeTrack(AudioItem item) {
        String trackInfo;   // "Title (Album, Track, Year)", or just the title or address

        if (item != null && item.title != null && item.title.length() > 0) {
            String album = item.album;
            // The artist field fills the middle slot of the parentheses.
            String trackNum = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasTrackNum = (trackNum != null && trackNum.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            trackInfo = item.title;
            if (hasAlbum || hasTrackNum || hasYear) {
                trackInfo += " (";
                if (hasAlbum) {
                    trackInfo += album;
                    if (hasTrackNum)
                        trackInfo += ", " + trackNum;
                    if (hasYear)
                        trackInfo += ", " + year;
                } else if (hasTrackNum) {
                    trackInfo += trackNum;
                    if (hasYear)
                        trackInfo += ", " + year;
                } else if (hasYear)
                    trackInfo += year;
                trackInfo += ")";
            }
            // Items that allow it get their uri appended after a space, so the example above
            // becomes "Rain (1999)" followed by a space and the uri.
            if (item.shouldShareUri()) {
                if (trackInfo.length() > 0)
                    trackInfo += " ";
                trackInfo += item.uri;
            }
        } else if (item != null
                && item.uri != null
                && item.uri.length() > 0) {
            trackInfo = item.uri;
        } else {
            trackInfo = "";
        }

        return getString(R.string.listening_to, trackInfo);
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata info) {
        // The test against TrackMetadata.empty() compares references, so only that exact instance
        // counts as empty. When a song title is present, it goes under the station title after a
        // blank line.
        if (info != null && info != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            else
                trackInfoTitle = item.title;
            // Stream statistics become one block with one value per line: online or offline state,
            // current and unique listeners, peak listeners, maximum listeners and bitrate, each
            // formatted through its own string resource.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Tag fields are blanked so values left from an earlier track do not show up in the
        // dialog's sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then posts the dialog change to the main-thread handler: the
     * progress dialog is removed first, then the info fields are filled from the metadata and the
     * info dialog is shown scrolled to the top.
     */
    void showShoutcastInfo(final AudioItem item, final TrackMetadata info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PROGRESS_DIALOG);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);
                    shouldRequestInfo(item.uri);
                }
            });
        }
    }

    // Addresses that previously returned an unusable status page are not asked again
    private boolean shouldRequestInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Checks the file system at the path the cache service maps the url to; false without a cache
     * service or with a null or empty url. It is called from the background sync task as well.
     */
    private boolean isCachedFileAvailable(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }
    //endregion

    //region Set Ringtone Fields and Methods
    // Request codes passed to requestPermissions()
    private static final int SET_RINGTONE_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int SET_ALARM_SOUND_REQUEST_CODE = 3;
    //endregion

    //region Playlist Fields and Methods
    private Playlist playlist;
    /**
     * File the playlist manager loads from and saves to; with TAG it reads
     * "Audio197512_playlist.json".
     */
    private static final String PLAYLIST_FILENAME = TAG + "_playlist.json";
    /**
     * Set as playlistId on every expander built in this class, in onCreate and in expandPlaylist.
     */
    private static final String PLAYLIST_PATH = "Audio197512/playlist_671081_627090_197512";

    /**
     * Shows a modal prompt. The callers pass one click listener that switches on the
     * DialogInterface button constant it receives, and a cancel listener that drops any pending
     * set-as request.
     */
    private void showConfirmDialog(
            String prompt, DialogInterface.OnClickListener buttonClick,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this)
                .b(prompt)
                .a(buttonClick)
                .b(buttonClick)
                .a(cancelListener)
                .b()
                .show();
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast gets the new text and is
     * shown.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * The saved preference comes first, with SEQUENTIAL when nothing was saved; the stored string
     * has to be an exact constant name, since valueOf throws IllegalArgumentException otherwise.
     * The playlist, then the service, then SEQUENTIAL are consulted only when no mode came from
     * preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * SHUFFLE only retints the button with activeTint and keeps whatever drawable it has;
     * SEQUENTIAL, like any other value, resets the drawable and uses inactiveTint. The mode must
     * not be null, since a switch on a null enum throws.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and then to the service's playlist, updates the
     * icon, commits the choice to PREFS_FILE and shows the toast when one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when there is no local playlist or
                // hasSameOrder reports a different order, so a list that already shares the
                // freshly shuffled order is not scrambled a second time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // Save the preference
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the next getShuffleMode call already reads the
                // new value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Same lookup as getShuffleMode: the saved name first with OFF as default, and the same
     * valueOf rule for stored strings.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
     * ONE_TRACK shows the repeat-one drawable in activeTint; ALL_TRACKS and OFF share the plain
     * repeat drawable and differ by tint, active for ALL_TRACKS and inactive for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(colorPrimary);
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Set the repeat mode on the player and save it as the global repeat mode.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        // The local playlist gets the mode too, so it travels with the playlist object when that
        // object is later handed to the service.
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        // Save the preference
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the result is true;
     * from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE makes this false; a missing manager
     * counts as telephony present.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            hasTelephony = false;
        return hasTelephony;
    }

    /**
     * First step of the set-as chain when system settings cannot be written: the pending code and
     * track are stored, then a prompt offers the system write-settings screen. Declining or
     * cancelling clears the pending pair; accepting opens the screen with request code 50, which
     * onActivityResult matches on return.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: uri scopes the settings screen to this app.
                                Uri appUri = Uri.parse("package:com.mivorio.dev627090.app671081");
                                settingsIntent.setData(appUri);
                                startActivityForResult(settingsIntent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Completes the storage permission step: on a grant for one of the three set-as codes, the
     * track held in pendingTrackIndex is set as that sound type; other codes go to the parent. The
     * pending pair is cleared afterwards whatever the outcome, so a later result cannot reuse it.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case SET_RINGTONE_REQUEST_CODE:
                // An empty grantResults array, as delivered when the request is interrupted,
                // counts as a denial.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_SOUND_REQUEST_CODE:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_SOUND_REQUEST_CODE:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Second step of the chain, for WRITE_EXTERNAL_STORAGE. With the permission already held it
     * calls setTrackAs at once; after an earlier denial it explains first through a confirm
     * dialog; otherwise it asks directly, and the answer comes back in onRequestPermissionsResult
     * under requestCode.
     */
    private void requestStoragePermissionForSet(int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a dialog requesting permission
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingRequestCode is used because this
                                        // listener runs later, after the method has returned.
                                        ActivityCompat.requestPermissions(
                                                Audio197512.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No dialog required; request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
                case SET_RINGTONE_REQUEST_CODE:
                    setTrackAs(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND_REQUEST_CODE:
                    setTrackAs(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND_REQUEST_CODE:
                    setTrackAs(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because no asynchronous step follows the direct call.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * On return from the write-settings screen the permission is checked again instead of trusting
     * resultCode; if it is now granted and a set-as request is still pending, the chain moves on
     * to the storage step, otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStoragePermissionForSet(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order and toasts the first failure: external storage must be mounted, a playlist
     * must exist, the index must be valid, the item must not be a live stream, and a ringtone
     * needs telephony. Only then does SetRingtoneService get the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setTrackAs(int index, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra(
                        "com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_ITEM", item);
                setRingtoneIntent.putExtra(
                        "com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra(
                        "com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setRingtoneIntent);
            }
        }
    }

    /**
     * Maps the three RingtoneManager types used here to display names for messages; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Shows pause only when isPlaying is true and the service plays this playlist, and play in
     * every other case, so one of the two is visible after each call as long as both exist in the
     * layout.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean current = (isPlaying && isPlayingCurrentPlaylist());
        if (current) {
            if (playButton == null)
                playButton = (ImageButton)findViewById(R.id.play);
            if (playButton != null)
                playButton.setVisibility(View.GONE);
        } else {
            if (playButton == null)
                playButton = (ImageButton)findViewById(R.id.play);
            if (playButton != null)
                playButton.setVisibility(View.VISIBLE);
        }
        if (current) {
            if (pauseButton == null)
                pauseButton = (ImageButton)findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setVisibility(View.VISIBLE);
        } else {
            if (pauseButton == null)
                pauseButton = (ImageButton)findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * The text is stored in statusText even when the view is missing, so it can still be saved and
     * compared later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    // Gives the service the new playlist, keeping the service's current track selected
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service already holds the activity's own playlist, index matching is
                // skipped; a different service playlist that does not match newPlaylist ends the
                // sync, and the service keeps its list.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it points at the item actually
                    // playing; otherwise the playing item is looked up in the new list, first as
                    // an item and then by uri. Service index 3 with the playing item at 3 selects
                    // 3 in newPlaylist; a stale index with the item found at 5 selects 5; an item
                    // not found leaves newPlaylist's index unchanged.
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
                // The playback state is copied so the new list reports what the service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    //endregion

    //region Shared Preferences Fields and Methods
    private boolean isPlayingCurrentPlaylist() {
        // True only when both sides exist and the service's playlist matches this one; this gate
        // decides whether broadcasts, seeks and prev/next act on the service.
        return (audioService != null && playlist != null)
            ? playlist.matches(audioService.getPlaylist()) : false;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state and current index in the activity's own preferences. It runs from onPause and
     * before a manual refresh so updateRecyclerAdapter can scroll back to the same row.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
            index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(PREF_LIST_INDEX, index);
                if (playlist != null) {
                    editor.putString(PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    //endregion

    //region Activity Settings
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    //endregion

    //region Service Control Methods
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: inflates the controls stub, wires the buttons, sets up the list, restores
     * saved state and then chooses how the playlist is obtained. Service binding and receiver
     * registration are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio197512_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With View.NO_ID the inflated root keeps the id from its own layout rather than taking
        // one from the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The list has to exist in audio_main, since it is used below without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppStrings.getLabelId(this);

        boolean restoringTrackInfo = false;

        // Restored values are set before the playlist branch below, which reads showingTrackInfo
        // and restoringTrackInfo.
        if (savedInstanceState != null) {
            showingTrackInfo
                    = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml
                    = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A fetch that was still running counts as restoring track info even if the dialog had
            // not been shown yet.
            restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle
                    = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum
                    = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist
                    = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear
                    = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast
                    = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription
                    = savedInstanceState.getString(STATE_TRACK_INFO_DESC);
            trackInfoScrollY
                    = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText
                    = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady
                    = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction
                    = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable
                    = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        // Cleared on every creation, so a start request does not carry over into a new instance.
        pendingTrackStart = false;

        // When the playlist manager is idle this activity chooses the path itself; while the
        // manager is still loading or expanding, its result arrives later through
        // PlaylistManagerReceiver.
        if (!Audio197512_PlaylistManager.isLoadingOrExpanding(this)) {
            // Reload the playlist, if saved
            playlistExpandable
                    = Playlist.isExpandable(this, R.array.Audio197512_track_types, R.array.Audio197512_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist may be at most one day old, 86,400,000 ms; while track info is
                // being restored the age limit sent is 0 instead.
                long maxFileAgeMillisecs = DAY_IN_MILLISECS;
                if (showingTrackInfo || restoringTrackInfo) {
                    // Track info is being restored, so any saved playlist is accepted.
                    maxFileAgeMillisecs = 0;
                }
                loadPlaylist(maxFileAgeMillisecs);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays with
                // the saved shuffle and repeat modes, and the list shows it straight away.
                Playlist.PlaylistExpander expander
                        = new Playlist.PlaylistExpander(this);
                expander.playlistId = PLAYLIST_PATH;
                Playlist.PlaylistExpander tracks = expander.addTracks(
                        this,
                        R.array.Audio197512_track_files,
                        R.array.Audio197512_track_titles,
                        R.array.Audio197512_track_descriptions,
                        R.array.Audio197512_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                updateRecyclerAdapter();
            }
        } else {
            // After recreation the expandable flag was restored from the bundle, so it is
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                // Expand the playlist
                playlistExpandable
                        = Playlist.isExpandable(this, R.array.Audio197512_track_types, R.array.Audio197512_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio197512_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Change to audio stream volume management
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Sets activeTint from the toolbar theme's text colour when given -1, otherwise from the
     * argument, then derives inactiveTint through the toolbar theme, leaving both equal when no
     * toolbar theme is defined. Every control is retinted; shuffle and repeat start inactive until
     * updateShuffleIcon and updateRepeatIcon mark enabled modes. Opaque white is the int -1, so a
     * white foreground takes the theme path.
     */
    private void applyThemeColors(int themePrimaryColor) {
        if (themePrimaryColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else
            activeTint = themePrimaryColor;
        inactiveTint = activeTint;

        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), activeTint);
        }
        // Update media button tints and text colors
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeTint);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(activeTint);

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(activeTint);
    }

    /**
     * Receives palette colours for the toolbar; a background of -1 leaves the controls background
     * alone, while the foreground colour drives every control tint.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the fetch and info-dialog state together with the flags onCreate reads back. The
     * scroll offset is read from the live dialog only while it is showing; otherwise no scroll key
     * is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle inState) {
        super.onSaveInstanceState(inState);

        if (pendingTrackItem != null)
            inState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        inState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        inState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                inState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        inState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        inState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        inState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        inState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        inState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        inState.putString(STATE_TRACK_INFO_DESC, trackInfoDescription);

        inState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        inState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        inState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        inState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Binds the player service, registers the three receivers and refreshes the seek bar. Each
     * registration is guarded by a null check, and onStop unregisters and nulls them, so repeated
     * start and stop cycles keep one registration of each.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
        // travel with the bind intent.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent("com.mivorio.dev627090.app671081.audio.action.START", null, this, SoundboardService.class);
            startIntent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for audio service notifications
        if (audioServiceReceiver == null) {
            // All five service actions arrive in AudioServiceReceiver, which acts only while the
            // service plays this playlist.
            final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev627090.app671081.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        // Register for set ringtone service notifications
        if (ringtoneReceiver == null) {
            // Outcomes of SetRingtoneService, started from setTrackAs.
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev627090.app671081.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Register for playlist manager notifications
        if (playlistReceiver == null) {
            // Results of the load, expand and save requests sent by loadPlaylist, expandPlaylist
            // and savePlaylist.
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev627090.app671081.Audio197512.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev627090.app671081.Audio197512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev627090.app671081.Audio197512.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev627090.app671081.Audio197512.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev627090.app671081.Audio197512.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Show state
        updateSeekBar();
    }

    /**
     * Finds the seek bar again, then enables it only when the service plays this playlist. With a
     * track, the maximum is the duration and the progress and labels come from the service; while
     * playing, progressUpdater is scheduled one second out. The change listener is set again on
     * each call, replacing the earlier one.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // Update progress
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int current = audioService.getPosition();  // -1 when there is no position
                if (current != -1) {
                    seekBar.setProgress(current);
                    setCurrentTimeText(TimeFormatter.format(current));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // A duration of -1 shows 0:00 as the total.
                int total = audioService.getDuration();
                if (total != -1) {
                    setTotalTimeText(TimeFormatter.format(total));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek; setProgress calls from code report fromUser
                    // false and are ignored. The label follows the drag even when no seek is sent.
                    if (fromUser && audioService != null) {
                        // Seek only when the service plays this playlist
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The play and pause buttons follow the service's current state.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Without the service, or with a different playlist playing, the bar is disabled so it
            // cannot seek.
            seekBar.setEnabled(false);
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds, unregisters all receivers, stops the blink and
     * drops view references so the next start finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio197512_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStarting is included because a bind issued before the connection arrived still
        // has to be released.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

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

        // The blink timer is started again from onServiceConnected when the service is paused.
        if (blinkTimer != null)
            blinkTimer.stop();

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }
    //endregion

    @Override
    protected void onPause() {
        // The list position is saved on every pause so updateRecyclerAdapter can scroll back to
        // it.
        super.onPause();

        // Save view state
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished info fetch and drops the service reference; the unbind already
        // happened in onStop.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onRestart() {
        // Runs only on return from a stop. For an expandable playlist, an EXPANDED manager status
        // starts a fresh expansion and a SAVED status reloads the file if it is at most a day old;
        // any other status does nothing here.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Check the status and start a background task to reexpand the
            // playlist if necessary
            PlaylistStatus status = Audio197512_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload if saved within the last 24 hours
                long maxFileAgeMillisecs = DAY_IN_MILLISECS;
                loadPlaylist(maxFileAgeMillisecs);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //region Button Click Handlers
    @Override
    public void onClick(View view) {
        // Dispatches the control buttons by view id; a null view is ignored.
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this activity's playlist to the service and asks it to play the
                // playlist's current index, or index 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                service.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                service.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
                startService(service);
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // Prev and next go to the service when it plays this playlist; otherwise they only
            // move the local cursor and redraw the list, so the next play starts from the new
            // position.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes based on the saved preference, with a toast
            // for each.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
            // at each step.
            switch (getRepeatMode()) {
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
    //endregion

    //region Options Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, keeps or removes the share and refresh items, and finishes through
        // the parent's three-argument variant.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A spinner requested before this menu existed is shown now that refreshMenuItem is set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved shuffle and repeat modes each time the
        // menu is prepared.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int itemId;
                switch (getRepeatMode()) {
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
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The result is OR-ed with the parent's, so items not handled here reach the parent; the
        // shuffle entries return false so the parent sees them as well.
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                // Share text priority: the service's now playing text, unless it is the no_track
                // string, plus the current item's uri when it may be shared; else describeTrack of
                // the local current item; else the app name in the listening_to format. Now
                // playing "Rain" with a shareable uri gives the listening_to text for "Rain", a
                // space and the uri.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppStrings.getAppName(this, appNameId))
                        : shareText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expanded list replaces the adapter's
                // playlist.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries take effect only when a playlist exists; otherwise the parent
                // gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }
    //endregion

    //region Dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds each dialog once per id; onPrepareDialog fills the content before every showing,
        // and removeDialog forces a rebuild next time.
        Dialog dialog;
        switch (id) {
            case TRACK_INFO:
                // The inflated view is kept in a field for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
                break;
            case PROGRESS_DIALOG: {
                // Cancelling the progress dialog abandons the running fetch and removes the
                // dialog, so the next request builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // Shows or hides a heading, its divider line and its text
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the info dialog, each of the five sections after the title is shown only when its
        // text is non-empty; the title falls back to the track_has_no_title string.
        if (id == TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posting delays the scroll until the view has been laid out with the new
                        // text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            // For the progress dialog, preparing it is what starts the fetch for pendingTrackItem,
            // chosen by kind: stream metadata for live streams, embedded tags for bundled assets
            // and a remote task for everything else.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Addresses that failed before skip the network and show the info dialog with
                    // empty metadata.
                    if (shouldRequestInfo(item.uri)) {
                        pendingTrackItem = item;
                        MetadataFetchTask.LoadCallback shoutcastListener = new MetadataFetchTask.LoadCallback() {
                            @Override
                            public void onLoaded(TrackMetadata info) {
                                // A null result marks the address as bad and still shows the
                                // dialog, with the item's title only, since fillTrackInfo treats
                                // null as no metadata.
                                if (info == null)
                                    lastBadHtml = item.uri;
                                showShoutcastInfo(item, info);
                            }

                            @Override
                            public void onError(String streamUri, int errorCode) {
                                // Connection errors are not recorded, so a later attempt is still
                                // made for that address.
                                if (errorCode != MetadataFetchTask.ERROR_CONNECTION)
                                    lastBadHtml = item.uri;
                            }
                        };
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showShoutcastInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoListener metadataListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // The update is posted to the main-thread handler; an info title that
                            // is null or empty falls back to the item's title, and a null info
                            // blanks the album, artist and year.
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(PROGRESS_DIALOG);
                                    trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO);
                                }
                            });
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets are opened under the playlist folder when one is set, so
                            // folder "sounds" and uri "a.mp3" open "sounds/a.mp3"; a null or empty
                            // folder opens the uri as is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog falls back to the item's
                            // own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showShoutcastInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(metadataListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed on the next handler turn.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(PROGRESS_DIALOG);
                    }
                });
            }
        }
    }
    //endregion

    //region Audio Service Message Receivers
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Turns service broadcasts into control updates. Everything is dropped unless the
         * service's playlist matches this one, so playback of another list does not move these
         * controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.STATE");
                intent.getIntExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant, since
                // valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the pause button early and resets the position while the
                    // track loads.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // updateSeekBar reads the duration now that the track is playing and
                        // restarts the once-a-second progress loop.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked unless it already shows the no_track
                        // string.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    default:
                        break;
                }
                // For playlist mode to update state icons
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null)
                    recyclerAdapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when it is missing.
                    int progress = intent.getIntExtra("com.mivorio.dev627090.app671081.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a real text is blanked while the service is
                // stopped and the title is not already no_track, matching the Stopped handling
                // above.
                if (message == null || message.length() == 0)
                    message = getString(R.string.no_track);
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                            message = "";
                }
                setTrackTitle(message);
            } else if ("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev627090.app671081.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it unchanged.
                String message = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev627090.app671081.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results and swaps a loaded or expanded playlist into the
     * activity, the list and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev627090.app671081.Audio197512.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If the service was playing our playlist, we'll need to set it again
                boolean wasPlayingOurPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(playlist));
                // Promote (restore) the previous settings to the playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio197512_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateRecyclerAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The freshly loaded list is saved straight back through the manager, now
                    // carrying the restored modes.
                    savePlaylist();

                    // Restore the audioService playlist after setting it in the audioService
                    if (wasPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A service left paused on this playlist restarts the time blink.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev627090.app671081.Audio197512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist to reload; try to expand it
                expandPlaylist();
            } else if ("com.mivorio.dev627090.app671081.Audio197512.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist, without the save because the expand request
                // already asked the manager to save afterwards; the refresh spinner is hidden even
                // when no playlist came back.
                boolean wasPlayingOurPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio197512_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateRecyclerAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Restore the audioService playlist after setting it in the audioService
                    if (wasPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev627090.app671081.Audio197512.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev627090.app671081.Audio197512.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // Only an ERROR_EXPANDING status ends the spinner; the status text must name a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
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
    //endregion

    //region Playlist Methods
    private void hideRefreshProgress() {
        // Removing the action view brings back the plain refresh icon; clearing
        // startProgressWhenReady drops any deferred spinner request.
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }

    /**
     * Shows the spinner in the refresh action when the menu item exists; otherwise records the
     * request so onCreateOptionsMenu can show it.
     */
    private void showRefreshProgress() {
        // Set up a progress spinner for the refresh action
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indices such as RecyclerView.NO_POSITION (-1) are ignored.
        if (trackIndex >= 0)
            playTrackAt(trackIndex);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // The action is encoded as the group id and the track index as the item id, so
        // onContextItemSelected can recover both: group 6 is track info, 1 ringtone (only with
        // telephony), 2 notification sound, 3 alarm sound and 4 share. An invalid index gets no
        // entries at all.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                // share
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item;
        // The item id carries the track index and the group id carries the action; an id of -1
        // goes straight to the parent.
        int selectedItem = menuItem.getItemId();
        if (selectedItem == -1)
            return super.onContextItemSelected(menuItem);

        int menuType = menuItem.getGroupId();

        switch (menuType) {
            // Each set-as action starts at the write-settings step when settings cannot be written
            // yet, and otherwise at the storage permission step.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE, selectedItem);
                    } else {
                        requestStoragePermissionForSet(SET_RINGTONE_REQUEST_CODE, selectedItem);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST_CODE, selectedItem);
                    } else {
                        requestStoragePermissionForSet(SET_NOTIFICATION_SOUND_REQUEST_CODE, selectedItem);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(SET_ALARM_SOUND_REQUEST_CODE, selectedItem);
                    } else {
                        requestStoragePermissionForSet(SET_ALARM_SOUND_REQUEST_CODE, selectedItem);
                    }
                }
                break;
            case 4:
                // share
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        item = playlist.getItem(selectedItem);
                        if (item != null) {
                            String trackInfo = describeTrack(item);
                            // A description that formats to nothing falls back to the app name in
                            // the listening_to format.
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to,
                                        AppStrings.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        } else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case 6:
                // Get track info
                if (playlist != null) {
                    item = playlist.getItem(selectedItem);
                    if (item != null) {
                        item.type.isLiveStream();
                        // The item is stored for onPrepareDialog, which starts the fetch when the
                        // progress dialog is shown.
                        pendingTrackItem = item;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            // Groups 11 to 19 are cache and playback actions that onCreateTrackContextMenu does
            // not add itself.
            case 11: // Download Autoplay
                if (playlist != null) {
                    item = playlist.getItem(selectedItem);
                    if (item != null) {
                        // Only downloadable, non-live items are downloaded; the bound cache
                        // service is called directly, otherwise an intent carrying the uri and the
                        // autoplay flag starts the cache service.
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", true);

                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            case 12: // Download
                if (playlist != null) {
                    item = playlist.getItem(selectedItem);
                    if (item != null) {
                        // Same as the autoplay download above but with autoplay turned off.
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", false);

                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            case 13: // Cancel
                // Cancel needs a bound cache service; there is no intent fallback for it.
                if (playlist != null && cacheService != null) {
                    item = playlist.getItem(selectedItem);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
                // Both play groups jump to the selected track.
                playTrackAt(selectedItem);
                break;
            case 15:
                // Play: jump to selected track
                playTrackAt(selectedItem);
                break;
            case 16:
                // Pause if this is the current item
                if (audioService != null && playlist != null) {
                    // Pause acts only when the service plays this playlist and the selected track
                    // is its current one; autoplay is switched off first.
                    boolean isCurrent = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedItem);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                // Stop if this is the current item
                if (audioService != null && playlist != null) {
                    // Stop follows the same rule as pause: only for the current track of this
                    // playlist, with autoplay off.
                    boolean isCurrent = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedItem);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 18:
                // Reset the position of the item
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    // Resetting the current track seeks the player to 0 and zeroes its cached
                    // progress; any other track only has its cached progress zeroed, which needs
                    // the cache service. The list redraws only when something was reset.
                    boolean isCurrent = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedItem);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(selectedItem), 0);
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(selectedItem), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null)
                            recyclerAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19: // Delete
                if (playlist != null) {
                    // Delete removes the cached file through the bound service, or by starting the
                    // cache service with a DELETE intent for the uri.
                    item = playlist.getItem(selectedItem);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev627090.app671081.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", item.uri);

                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every handled group consumes the selection.
        return true;
    }

    /**
     * Moves the playlist cursor, then plays only when the adapter returns an item and the service
     * exists; without the service only the cursor moves. The service gets the playlist with
     * autoplay off and a play intent for the index. If it is not bound yet the same intent is used
     * to bind, and onServiceConnected refreshes the controls.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? adapter.getItem(trackIndex)
                : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", trackIndex);
            startService(service);
            trackTitleView = null;  // reinit in updateSeekBar()
            if (!serviceBound) {
                serviceStarting = true;
                bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * to PLAYLIST_FILENAME afterwards. A new playlist carrying the id, modes and owner class, with
     * no tracks added here, is set as the manager's current playlist before the service starts;
     * the outcome arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner runs until
     * then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev627090.app671081.Audio197512.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio197512_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = PLAYLIST_PATH;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio197512_PlaylistManager.setCurrentPlaylist(
                expander.build());
        expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio197512_track_files);
        expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio197512_track_titles);
        expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio197512_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio197512_track_types);
        expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Requests a load of the saved playlist file with the given maximum age; the manager answers
     * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxFileAgeMillisecs) {
        Intent loadIntent = new Intent(
                "com.mivorio.dev627090.app671081.Audio197512.PlaylistManager.action.LOAD",
                null,
                this,
                Audio197512_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillisecs);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev627090.app671081.Audio197512.PlaylistManager.action.SAVE", null,
                this, Audio197512_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist goes to the manager through its current-playlist slot rather than the
        // intent, so the slot is set before startService.
        Audio197512_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter on first use, passing this activity as context and as both listeners,
     * otherwise swaps the playlist into the existing adapter. The saved list position is then
     * restored, and a pending start plays track 0 when the service is stopped or is paused on a
     * different playlist.
     */
    private void updateRecyclerAdapter() {
        PlaylistAdapter adapter;
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio197512);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // Restore the list index
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingTrackStart && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
                pendingTrackStart = false;
            }
        }
    }

    /**
     * Each receiver field is non-null exactly while registered: set in onStart and cleared in
     * onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    //endregion

    //region Cache Service Methods
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    //endregion

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask
            extends AsyncTask {
        /**
         * Must be set before execute; doInBackground uses it without a null check and reads the
         * activity's fields from the background thread.
         */
        Audio197512 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks every playlist item, stopping early once cancelled, and reports whether any
            // cache state changed so onPostExecute knows to redraw.
            boolean playlistChanged;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistIsMatched
                        = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list the comparison item is
                    // AudioItem.empty(), and the state copy below is skipped anyway because it
                    // also requires playlistIsMatched.
                    AudioItem currentItem
                        = playlistIsMatched
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    playlistChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String url = listItem.uri;
                            boolean isCurrentItem = listItem.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // Clear the downloaded flag if the cached file is gone
                                if (cacheItem.downloaded
                                        && !(cacheEnabled && activity.isCachedFileAvailable(url))) {
                                    // With caching turned off a downloaded item is also marked not
                                    // downloaded, even if its file still exists.
                                    activity.cacheService.setDownloaded(url, false);
                                    playlistChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when auto-download is on;
                                // otherwise an item still marked PLAYING or STREAMING that is not
                                // the service's current track is reset to STOPPED. Track 2 left as
                                // PLAYING after the service moved on to track 3 becomes STOPPED.
                                if (autoDownload
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                        activity.cacheService.download(listItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsMatched || !isCurrentItem)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // Take the playing state of the current item from the service
                            if (playlistIsMatched && isCurrentItem) {
                                // A playing current track becomes STREAMING or PLAYING depending
                                // on the service, a paused one becomes PAUSED, and a stopped
                                // service changes nothing here.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        playlistChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        playlistChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only verify that the cached files still exist
                    int count = activity.playlist.size();
                    playlistChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String url = listItem.uri;
                            if (activity.cacheService.hasItem(url)
                                    && activity.cacheService.getItem(url).downloaded
                                    && !(cacheEnabled && activity.isCachedFileAvailable(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                playlistChanged = true;
                            }
                        }
                    }
                }
            } else {
                playlistChanged = false;
            }
            // Boxed because the raw AsyncTask passes its result as an Object.
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list redraws only after an uncancelled run that changed something, and only
            // while the list view still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled()
                    && changed
                    && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
