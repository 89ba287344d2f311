/*
 * Runs an audio playlist screen. It builds a playlist or asks a manager service for one, lists it
 * in a RecyclerView, and sends play, pause, stop, seek, shuffle and repeat commands to a bound
 * AudioService by starting it with action intents. The manager service answers with broadcasts
 * that replace the playlist field, sync it with the audio service and redraw the list. The audio
 * service's broadcasts update the seek bar, the time labels, the title line and the play/pause
 * buttons. Binding and the three receivers are set up in onStart and removed in onStop, so these
 * updates only arrive while the screen is started. Track context menus lead to ringtone setting,
 * sharing, cache actions and a metadata dialog, and shuffle and repeat modes are kept in a named
 * preferences file.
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
 * The activity is its own click listener for the transport buttons, and also the adapter's
 * item-click and context-menu callback. PlaylistAdapter therefore calls straight back into
 * onItemClick and onCreateTrackContextMenu here, and both work through the same playlist field.
 */
public class Audio197516 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * One file name is sent with load, save and expand requests, so all three manager actions read
     * and write the same stored copy of this screen's playlist.
     */
    private final static String PLAYLIST_FILENAME = "Audio197516_playlist.json";

    /**
     * This named preferences file holds only the shuffle and repeat mode names. getPreferences,
     * used by savePlaylistState and refreshAdapter, is a separate per-activity store for the
     * scroll row, playback state and current track.
     */
    private final static String PREF_FILE_NAME = "com.mivorio.dev627090.app671081.AudioActivity";
    private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
    private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * These ids are for the managed-dialog calls. onCreateDialog builds each dialog once, the
     * framework caches it until removeDialog, and onPrepareDialog refills it on every showDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_METADATA = 3;

    /**
     * This is the request code for the system write-settings screen. onActivityResult matches it
     * to pick up a ringtone request that was parked before the screen opened.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    // Permission request codes, one per sound type
    private static final int SOUND_TYPE_RINGTONE = 1;
    /**
     * The same values are the switch keys in checkRingtonePermission and the request codes given
     * to ActivityCompat.requestPermissions. onRequestPermissionsResult maps a code of 1, 2 or 3
     * back to a sound type, so the values must not clash with 50 or with any other request code.
     */
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 3;

    // Context menu groups
    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * Group ids tell onContextItemSelected which action was picked, while the item id of each
     * entry carries the row position. Gaps in the numbering, such as 5 and 7 to 10, are never
     * added to a menu here.
     */
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE_ITEM = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_CACHE_PLAY_TRACK = 11;
    private static final int GROUP_CACHE_TRACK = 12;
    private static final int GROUP_CACHE_STOP_CACHING = 13;
    private static final int GROUP_GO_TO_TRACK = 14;
    private static final int GROUP_PLAY_TRACK = 15;
    private static final int GROUP_PAUSE_LIVE_STREAM = 16;
    private static final int GROUP_STOP_LIVE_STREAM = 17;
    private static final int GROUP_RESTART_TRACK = 18;
    private static final int GROUP_UNCACHE_TRACK = 19;

    /**
     * A value of -1 means the app-name string id has not been resolved yet. onCreate fills it from
     * AppStrings, and both share paths pass it to AppStrings.getAppName for the fallback text.
     */
    int appNameId = -1;
    private int toolbarColor;

    protected RecyclerView recyclerView;
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;

    // Used for cache service
    private AudioCacheLoader pendingLoader;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private MenuItem refreshMenuItem;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private static boolean sInitialized = true;
    /**
     * This static helper is shared by every instance. isParentReachable asks it with the key
     * "material" whether a parent screen can be navigated to.
     */
    private static MivorioActivity.ActivityHelper parentResolver = new MivorioActivity.ActivityHelper();

    /**
     * Holds the sound type of a ringtone request that is waiting on a permission step, or -1 when
     * none is pending. It is set and cleared together with pendingTrackIndex on every grant,
     * denial and cancel path.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    private boolean refreshActionNeeded;    // Do we need Refresh action in the action bar?
    private boolean refreshPending;         // Do we need to start playing the first track when the playlist is ready?
    private boolean progressPending;        // Do we want to show progress?
    private boolean playlistExpandable;     // Is this an expandable playlist?
    private boolean retainingInstance;      // Are we using custom non-configuration objects?

    /**
     * Re-read from PodcastPreferences on each onStart, so a preference change takes effect when
     * the screen comes back.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These fields hold the track-info dialog state. onSaveInstanceState writes them and onCreate
     * reads them back, so the dialog contents and scroll position survive recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Points to the item whose metadata is being fetched. onPrepareDialog reads it to choose and
     * start the fetch for DIALOG_GET_METADATA, and showTrackInfo, the cancel listener and failure
     * paths set it back to null.
     */
    AudioItem pendingTrackItem;
    /**
     * Keeps the running metadata task so that the progress dialog's cancel listener and onDestroy
     * can cancel it. showTrackInfo clears it when results arrive.
     */
    TrackInfoTask metadataTask;
    /**
     * Marked volatile, so a write from another thread is seen by the UI thread. onPrepareDialog
     * compares a live stream's URL with it and shows empty metadata without fetching when they are
     * equal.
     */
    volatile String lastBadHtml;
    /**
     * Holds the last text passed to setTrackTitle, even when the view is missing. It is saved
     * across recreation, and the Stopped handling compares it with the no_track string.
     */
    private String statusText;

    /**
     * One toast is created lazily and reused, so quick shuffle or repeat taps replace its text
     * instead of queuing a new toast for each tap.
     */
    private Toast toast = null;

    // Service and service receiver
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested marks that a bind has been
     * issued, so onStart does not bind a second time while the first connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * These are the tint colours for the transport icons and indicators. Both start at 0xDFFFFFFF,
     * and applyThemeColors replaces them from the accent colour or the toolbar theme.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;

    /**
     * These flags gate the context-menu entries and also the matching handlers in
     * onContextItemSelected, so a menu entry and its action are turned off together.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;

    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean showShareOption = true;

    /**
     * Flipped on each blink tick. The current-time label is shown when the flag was true and
     * hidden when it was false, so the label flashes while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Built in a field initializer during activity construction on the main thread, so it is bound
     * to the main looper. Runnables posted from metadata callbacks therefore run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Runs the label toggle on each BlinkTimer tick. It is started when the service reports
     * Paused, and stopped on Preparing, Stopped and Playing and in onStop.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // currentTimeView is looked up lazily by setCurrentTime, so a tick that comes before
            // the first time update finds it null and does nothing.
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

    /**
     * Recorded from the default display in onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio197516_activity_title);

        // The control bar is a ViewStub. Setting NO_ID as the inflated id leaves the inflated root
        // with the id from its own layout instead of overriding it. The transport buttons looked
        // up below live in that layout, so the inflate has to come first.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons switches their
        // visibility later. The other buttons only need their click listener wired here.
        if (null == playButton)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton)
        {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter content changes will not change its own
        // size, so it can skip a full layout pass when items change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name's id as unset.
        if (-1 == appNameId)
        {
            // Resolved once per instance. The -1 check keeps a value that has already been set.
            appNameId = AppStrings.getLabelId(this);
        }

        // Is track info being shown or fetched?
        boolean trackInfoActive = false;

        // The bundle keys here must match onSaveInstanceState exactly, including "LastBad7Html"
        // and "GettingTrackInfo". A missing key gives null or false, and TrackInfoScrollY falls
        // back to 0.
        if (null != savedInstanceState)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as active when a fetch was under way or the dialog was open. This
            // forces a max age of 0 for the playlist load below.
            trackInfoActive = (pendingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText)
            {
                // Shows the saved status line at once, before the service reconnects and sends new
                // now-playing text.
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every create, so a pending autoplay does not carry over into a recreated
        // activity.
        refreshPending = false;

        // Get playlist
        final boolean isLoading = Audio197516_PlaylistManager.isLoadingOrExpanding(this);

        // When the manager is idle, the playlist is chosen here. An expandable playlist is
        // requested from the manager service and arrives later by broadcast. A fixed playlist is
        // built right away from the resource arrays.
        if (false == isLoading)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio197516_track_types,
                R.array.Audio197516_track_files);

            if (playlistExpandable)
            {
                refreshActionNeeded = true;
                // A max age of 0 makes any saved copy too old while track info is active.
                // Otherwise the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
                long loaderMaxAge = ((showingTrackInfo) || (trackInfoActive)) ? 0 : 24 * 60 * 60 * 1000;  // Age at which saved playlist will not be used
                loadPlaylist(loaderMaxAge);
            }
            else
            {
                // For a fixed playlist, the four resource arrays are combined with the persisted
                // shuffle and repeat modes, and the adapter is filled at once with no trip through
                // the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio197516/playlist_671081_627090_197516";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio197516_track_files,
                    R.array.Audio197516_track_titles, R.array.Audio197516_track_descriptions,
                    R.array.Audio197516_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }   // !playlistExpandable
        }
        else   // isLoading
        {
            // While the manager is already busy, its broadcast will deliver the playlist. On a
            // fresh start there is no bundle to supply the flags, so they are worked out from the
            // resources here.
            if (null == savedInstanceState)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio197516_track_types,
                    R.array.Audio197516_track_files);
                refreshActionNeeded = playlistExpandable;
            }

            // If the menu is not built yet, showRefreshProgress only sets progressPending, and
            // onCreateOptionsMenu shows the spinner once the refresh item exists.
            if (Audio197516_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // The hardware volume keys change the music stream volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The rotation is read once here. Nothing in this class reads displayRotation again after
        // onCreate.
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Passing -1 means there is no accent colour, so applyThemeColors takes the foreground
        // colour from the toolbar theme until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Reads the stored repeat mode name, defaulting to OFF when none is stored. Enum.valueOf
     * throws IllegalArgumentException for a stored string that is not a constant name:
     * "ALL_TRACKS" parses, but "all" would throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Prefer the persisted mode, then the playlist's, then the service's.
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (null != prefs)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name()));
        }

        if (null == mode)
        {
            if (null != playlist)
            {
                mode = playlist.repeatMode;
            }
            else if (null != audioService)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default. It is
     * called again by onPrepareOptionsMenu and by the shuffle button, so the stored value is the
     * one they act on.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Prefer the persisted mode, then the playlist's, then the service's.
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (null != prefs)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (null == mode)
        {
            if (null != playlist)
            {
                mode = playlist.shuffleMode;
            }
            else if (null != audioService)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        // Each managed dialog is built once per id and cached by the framework. Contents that
        // change, and the metadata fetch, are handled in onPrepareDialog.
        Dialog dlg = null;

        switch (id)
        {
        case DIALOG_TRACK_INFO:
            // The inflated view is kept in trackInfoView so that onPrepareDialog can fill its
            // fields and onSaveInstanceState can read its scroll position.
            final LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            // Both the click listener and the cancel listener given to the builder set
            // showingTrackInfo to false. After that, onPrepareDialog stops filling the view and
            // onSaveInstanceState records the dialog as closed.
            dlg = new android.support.v7.app.c.a(this)
                       .a()
                       .a(trackInfoView)
                       .a(new DialogInterface.OnClickListener()
                       {
                           @Override
                           public void onClick(final DialogInterface dialogInterface,
                                               final int which)
                           {
                               showingTrackInfo = false;
                           }
                       })
                       .a(new DialogInterface.OnCancelListener()
                       {
                           @Override
                           public void onCancel(final DialogInterface dialogInterface)
                           {
                               showingTrackInfo = false;
                           }
                       })
                       .b();
            break;

        case DIALOG_GET_METADATA:
            // An indeterminate spinner is shown while metadata is fetched. The fetch itself starts
            // in onPrepareDialog when showDialog prepares this dialog.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dlg = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(final DialogInterface dialogInterface)
                {
                    // Cancelling the spinner cancels the task, clears the pending item and removes
                    // the dialog. The next showDialog then rebuilds the dialog and starts a new
                    // fetch instead of reusing a stale one.
                    if (metadataTask != null)
                    {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GET_METADATA);
                    }
                }
            });
            break;

        default:
            dlg = super.onCreateDialog(id);
            break;
        }

        return dlg;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        // This runs on every showDialog. For DIALOG_GET_METADATA that means each time the dialog
        // is shown, a new background task is started.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Each optional field below follows one rule. A non-empty value shows its heading,
            // divider line and text. A null or empty value hides all three, so no empty section is
            // left in the dialog.
            if (showingTrackInfo && trackInfoView != null)
            {
                View heading;
                TextView valueLabel;

                // A title that is null or empty is replaced by the track_has_no_title string, so
                // the title line is never blank.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                valueLabel = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueLabel != null)
                    {
                        valueLabel.setText(trackInfoArtist);
                        valueLabel.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (valueLabel != null)
                    {
                        valueLabel.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                valueLabel = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueLabel != null)
                    {
                        valueLabel.setText(trackInfoAlbum);
                        valueLabel.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (valueLabel != null)
                    {
                        valueLabel.setVisibility(View.GONE);
                    }
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                valueLabel = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueLabel != null)
                    {
                        valueLabel.setText(trackInfoYear);
                        valueLabel.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (valueLabel != null)
                    {
                        valueLabel.setVisibility(View.GONE);
                    }
                }

                // ShoutCast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                valueLabel = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueLabel != null)
                    {
                        valueLabel.setText(trackInfoShoutcast);
                        valueLabel.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (valueLabel != null)
                    {
                        valueLabel.setVisibility(View.GONE);
                    }
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                valueLabel = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueLabel != null)
                    {
                        valueLabel.setText(trackInfoDescription);
                        valueLabel.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out.
                        // Only then can the ScrollView reach the restored trackInfoScrollY offset;
                        // before layout the content has no height to scroll into.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            scroll.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (valueLabel != null)
                    {
                        valueLabel.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GET_METADATA)
        {
            // The fetch method depends on the item. Live streams use MetadataFetchTask on the URL,
            // bundled assets use AssetInfoTask on an opened file descriptor, and other tracks use
            // RemoteTrackInfoTask on the uri.
            AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Don't start the task for a URL already known to be bad
                    if (differsFromLastBadHtml(item.uri))
                    {
                        // The item is stored again before the task starts, so any path that clears
                        // pendingTrackItem, such as cancel or results arriving, applies to this
                        // fetch.
                        pendingTrackItem = item;

                        MetadataCallback callback = new MetadataCallback(this, item);

                        // Start metadata fetch task
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // A URL equal to lastBadHtml, or a null URL, skips the network fetch and
                        // opens the info dialog with empty metadata.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;
                    AssetCallback callback = new AssetCallback(this, item);

                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        metadataTask = assetTask;

                        try
                        {
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "sounds" and uri "a.mp3" open "sounds/a.mp3", while a null or empty
                            // folder opens "a.mp3" as given.
                            String audioFileName = item.uri;
                            if (playlist == null)
                            {
                                // Without a playlist the folder is unknown. Throwing here sends
                                // this case down the same error path as a missing asset.
                                throw new IOException("Playlist not loaded");
                            }
                            String playlistFolder = playlist.folder;

                            if (playlistFolder != null && !"".equals(playlistFolder))
                            {
                                audioFileName = playlistFolder + "/" + audioFileName;
                            }

                            // AssetManager.openFd throws IOException when the asset is missing or
                            // stored compressed, which lands in the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(audioFileName)});
                        }
                        catch (IOException e)
                        {
                            // The pending state is cleared before the error runnable is posted, so
                            // the next info request starts from a clean state.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;

                            if (null != handler)
                            {
                                handler.post(new AssetErrorRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }   // End of shoutcast vs. other metadata
            }
            else
            {
                // With no pending item there is nothing to fetch, so the no-track runnable is
                // posted to the UI handler instead.
                if (null != handler)
                {
                    handler.post(new NoTrackRunnable(this));
                }
            }
        }   // End of dialog_get_metadata
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is refreshed on return from the background. A status of
        // EXPANDED asks for a new expansion, SAVED reloads the stored copy if it is at most
        // 86,400,000 ms (one day) old, and any other status changes nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio197516_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000); // Only use the saved playlist if it's 24 hours old or less
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if ((!serviceBound) && (!bindRequested))
        {
            // bindRequested is set before bindService, so a second onStart or a playTrack call
            // will not bind again while the connection is still pending.
            bindRequested = true;
            // onServiceConnected casts the binder to ServiceBinder and its referenced object to
            // AudioService, so the service bound here has to hand back that binder.
            final Intent intent = new Intent("com.mivorio.dev627090.app671081.audio.action.START", null, this,
                SoundboardService.class);
            intent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up receiver if it's not up
        if (null == audioServiceReceiver)
        {
            // Each receiver field is null exactly when that receiver is unregistered, because
            // onStop unregisters it and resets the field. Each block therefore registers once per
            // start.
            final IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app671081.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (null == setRingtoneReceiver)
        {
            final IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev627090.app671081.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver)
            {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Playlist manager
        if (null == playlistManagerReceiver)
        {
            final IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev627090.app671081.Audio197516.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev627090.app671081.Audio197516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev627090.app671081.Audio197516.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev627090.app671081.Audio197516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev627090.app671081.Audio197516.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver)
            {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the seek bar with whatever service is bound. Before onServiceConnected,
        // audioService is null and the bar is simply disabled.
        updateSeekBar();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The scroll row and playback state are written on every pause, so refreshAdapter can
        // restore the scroll position later.
        savePlaylistState();
        retainingInstance = false;
    }   // onPause

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved here unless the manager is already saving or expanding,
        // so two writes to the same file do not overlap.
        if (playlistExpandable)
        {
            if (!Audio197516_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // cancel(true) makes isCancelled true for the running loop in doInBackground, which then
        // stops early, and onPostExecute is skipped.
        if (null != cacheStateTask)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinding is done even if the bind was only requested and not yet connected. Both flags
        // are reset so the next onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;      // Accept the next request for bind
        }

        if (null != audioServiceReceiver)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stops the pause blink so it does not keep ticking while the screen is hidden.
        if (blinkHelper != null)
        {
            blinkHelper.stop();
        }

        // With these cleared, the next updateSeekBar looks the bar up again and resets the title
        // from the service. progressUpdater also stops re-posting once it finds seekBar null.
        trackTitleView = null;
        seekBar = null;

        // Removes the spinner action view. If the manager is still expanding, onCreate shows
        // progress again after recreation.
        hideRefreshProgress();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is only stored while a fetch is outstanding, so onCreate's check for
        // "GettingTrackInfo" tells whether a fetch was interrupted.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only read while the dialog is showing. Otherwise the key is left
        // out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null)
            {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // cancel(true) also interrupts the worker thread if it is running. The pending item and
        // the service reference are dropped so nothing left over from this instance acts on them.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Intentional no-op
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, and that is stored as 0 so the restore scroll stays in
            // range.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            final SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (null != settings)
            {
                final SharedPreferences.Editor editor = settings.edit();

                if (null != editor)
                {
                    editor.putInt("listIndex", listIndex);

                    // The playback state name and current index are only written when a playlist
                    // exists. The scroll row is written either way.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the pause
                    // continues.
                    editor.commit();
                }
            }
        }
    }

    private void loadPlaylist(final long maxAge)
    {
        // Asks the manager service to read the saved playlist file if it is younger than maxAge
        // milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast handled by PlaylistManagerReceiver.
        final Intent serviceIntent = new Intent(
            "com.mivorio.dev627090.app671081.Audio197516.PlaylistManager.action.LOAD", null,
            this, Audio197516_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    private void savePlaylist()
    {
        final Intent serviceIntent = new Intent(
            "com.mivorio.dev627090.app671081.Audio197516.PlaylistManager.action.SAVE", null,
            this, Audio197516_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is handed over through a static setter, not inside the intent. It must be
        // set before startService so the manager finds it when the SAVE action runs.
        Audio197516_PlaylistManager.setPlaylist(playlist);
        startService(serviceIntent);
    }

    private void expandPlaylist()
    {
        // Uses the application context for the intent, so the request does not hold on to this
        // activity.
        final Intent serviceIntent = new Intent(
            "com.mivorio.dev627090.app671081.Audio197516.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio197516_PlaylistManager.class);

        // Hand the playlist settings to the manager
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Builds a playlist with the id, modes and owner but without adding tracks here. The
        // resource ids of the track arrays go in the intent, and the manager answers with
        // PLAYLIST_EXPANDED or ERROR.
        expander.playlistId = "Audio197516/playlist_671081_627090_197516";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio197516_PlaylistManager.setPlaylist(expander.build());

        serviceIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio197516_track_files);
        serviceIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio197516_track_titles);
        serviceIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio197516_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio197516_track_types);
        serviceIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save once expansion is done, so a later loadPlaylist can reuse the
        // result within its max age.
        serviceIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        // The spinner stays until PLAYLIST_EXPANDED arrives or an ERROR broadcast carries
        // ERROR_EXPANDING.
        showRefreshProgress();
    }

    private void refreshAdapter()
    {
        if (recyclerView != null)
        {
            // The adapter is created on first use and later only gets its playlist swapped, so the
            // same adapter instance is used across playlist reloads.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio197516));
            }
            else
            {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            final SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (null != settings)
            {
                // Restores the row saved by savePlaylistState, defaulting to 0 when nothing has
                // been saved.
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Do we need to autoplay?
            if (refreshPending && playlist != null && audioService != null)
            {
                final boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on another playlist.
                // A paused copy of this same playlist stays paused. refreshPending is cleared
                // either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    @Override
    public void onItemClick(final int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is being
        // removed, are ignored.
        if (position >= 0)
        {
            playTrack(position);
        }
    }

    @Override
    public void onCreateTrackContextMenu(final ContextMenu contextMenu, int position)
    {
        // Show a context menu
        if (playlist != null && playlist.isValidIndex(position))
        {
            // The item id of each entry is the row position, which onContextItemSelected reads
            // back. The track-info entry is only added when the row has an item.
            final AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry only appears on devices with a phone radio, as reported by
            // isPhoneDevice.
            if ((canSetRingtone) && (isPhoneDevice()))
            {
                contextMenu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotificationSound)
            {
                contextMenu.add(GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarmSound)
            {
                contextMenu.add(GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare)
            {
                contextMenu.add(GROUP_SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        boolean handled;
        // The item id carries the row position and the group id carries the action, so one switch
        // covers every row. An id of -1 did not come from this menu and goes to the superclass.
        final int listIndex = item.getItemId();
        Intent intent;

        // The list index is always passed in as the context menu's item id.
        if (listIndex != -1)
        {
            switch (item.getGroupId())
            {
            case GROUP_SET_RINGTONE:
                if (canSetRingtone)
                {
                    // On API 23 and above, setting system sounds needs the write-settings grant.
                    // Without it the request is parked and the settings screen is offered first,
                    // and onActivityResult carries on from there.
                    if (canWriteSettings())
                    {
                        checkRingtonePermission(SOUND_TYPE_RINGTONE, listIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SOUND_TYPE_RINGTONE, listIndex);
                    }
                }
                break;

            case GROUP_SET_NOTIFICATION:
                if (canSetNotificationSound)
                {
                    if (canWriteSettings())
                    {
                        checkRingtonePermission(SOUND_TYPE_NOTIFICATION, listIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SOUND_TYPE_NOTIFICATION, listIndex);
                    }
                }
                break;

            case GROUP_SET_ALARM:
                if (canSetAlarmSound)
                {
                    if (canWriteSettings())
                    {
                        checkRingtonePermission(SOUND_TYPE_ALARM, listIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SOUND_TYPE_ALARM, listIndex);
                    }
                }
                break;

            case GROUP_SHARE_ITEM:
                if (canShare)
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null)
                        {
                            // The share text comes from formatNowPlaying, which wraps the item in
                            // the listening_to string. An empty result falls back to the app name.
                            String info = formatNowPlaying(audioItem);
                            if (info.length() == 0)
                            {
                                info = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, info);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // pendingTrackItem is set before showDialog because onPrepareDialog reads
                        // it to choose and start the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GET_METADATA);
                    }
                }
                break;

            case GROUP_CACHE_PLAY_TRACK:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(listIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // With the cache service bound, the download is requested directly.
                        // Otherwise a DOWNLOAD intent carrying the same uri and an autoplay of
                        // true starts the service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, true);
                        }
                        else
                        {
                            final Intent serviceIntent = new Intent(
                                "com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", true);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case GROUP_CACHE_TRACK:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(listIndex);

                    // Same checks as the play-and-cache case, but the fallback intent sets
                    // autoplay to false.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, false);
                        }
                        else
                        {
                            final Intent serviceIntent = new Intent(
                                "com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case GROUP_CACHE_STOP_CACHING:
                // Stopping a download needs the bound cache service. There is no intent fallback
                // for this action.
                if (playlist != null && audioCacheService != null)
                {
                    final AudioItem audioItem = playlist.getItem(listIndex);

                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case GROUP_GO_TO_TRACK:
                // Both this group and GROUP_PLAY_TRACK go through playTrack, which also moves the
                // playlist's current index.
                playTrack(listIndex);
                break;

            case GROUP_PLAY_TRACK:
                playTrack(listIndex);
                break;

            case GROUP_PAUSE_LIVE_STREAM:
                boolean pauseOK = false;
                if ((audioService != null) && (playlist != null))
                {
                    // Pause is only sent when the service is playing this same playlist and the
                    // chosen row is its current track, so a menu on another row cannot pause
                    // unrelated playback.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
                    {
                        pauseOK = true;
                    }
                }

                if (pauseOK)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;

            case GROUP_STOP_LIVE_STREAM:
                boolean stopOK = false;

                if ((audioService != null) && (playlist != null))
                {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
                    {
                        stopOK = true;
                    }
                }

                if (stopOK)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;

            case GROUP_RESTART_TRACK:
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed;

                    // For the current track the service seeks to 0 and the cached progress is
                    // reset. For any other row only the cached progress is reset, which needs the
                    // cache service. The list redraws only when one of these changed something.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(listIndex), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(listIndex), 0);
                        changed = true;
                    }
                    else
                    {
                        changed = false;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case GROUP_UNCACHE_TRACK:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            final Intent serviceIntent = new Intent(
                                "com.mivorio.dev627090.app671081.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            default:
                // Unknown groups return the superclass result directly and skip handled = true.
                return super.onContextItemSelected(item);
            }

            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareOption)
        {
            final MenuItem share = menu.findItem(R.id.share);
            if (null != share)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != share)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded)
        {
            // The refresh item is kept so showRefreshProgress can swap in a spinner. If progress
            // was asked for before the menu existed, progressPending shows it now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }   // onCreateOptionsMenu

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                final Playlist.ShuffleMode mode = getShuffleMode();
                // Checks the entries that match the current modes each time the menu opens. For
                // example, SHUFFLE checks shuffle_mode_on and ONE_TRACK checks repeat_mode_single.
                item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                final Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode)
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

                item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        // handled stays false for the shuffle entries, so the superclass also sees them. The
        // repeat entries count as handled only when a playlist exists.
        boolean handled = false;
        Playlist.RepeatMode rptMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId())
        {
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;

        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;

        case R.id.repeat_mode_off:
            if (null != playlist)
            {
                rptMode = Playlist.RepeatMode.OFF;
                setRepeatMode(rptMode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (null != playlist)
            {
                rptMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(rptMode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (null != playlist)
            {
                rptMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(rptMode, null);
                handled = true;
            }
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.share:
            {
                String info = "";

                // Share text comes from the service's now-playing text plus the item's uri when
                // shouldShareUri allows it, otherwise from this playlist's current item. With
                // nothing found it falls back to the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    // Add track title, if possible
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so it is left out and the
                    // app-name fallback can apply.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        info = getString(R.string.listening_to, trackTitle);
                    }

                    // Add the URL
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUri())
                    {
                        if (info.length() > 0)
                        {
                            info += " ";
                        }
                        info += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    info = formatNowPlaying(audioItem);
                }

                if (info.length() == 0)
                {
                    info = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(intent);
                handled = true;
            }
            break;

        case R.id.refresh:
            savePlaylistState();
            // The scroll row is saved first, so refreshAdapter can return to the same row when the
            // expanded playlist arrives.
            expandPlaylist();
            handled = true;
            break;

        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }   // onOptionsItemSelected

    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMsg)
    {
        Playlist playlist = this.playlist;
        if (null != playlist)
        {
            // The mode is applied to this screen's playlist, and shuffling reorders it at once.
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (null != audioService)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (null != servicePlaylist)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // If both fields refer to one playlist, as after onServiceConnected adopts the
                // service's, it has already been shuffled above. A second shuffle would break the
                // shared order, so hasSameOrder skips it.
                boolean isCurrentPlaylist = (null != playlist) && servicePlaylist.hasSameOrder(playlist);

                // Don't shuffle the same playlist twice
                if (!isCurrentPlaylist)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Persisted in the named preferences so getShuffleMode returns it on later calls and after
        // a restart.
        final SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (null != prefs)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (null != editor)
            {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if ((null != toastMsg) && (toastMsg.length() > 0))
        {
            showToast(toastMsg);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode rptMode, final String toastMsg)
    {
        if (audioService != null)
        {
            // The service gets the mode through its setter, while this screen's playlist gets the
            // field set directly. Both end up with the same mode.
            audioService.setRepeatMode(rptMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = rptMode;
        }

        updateRepeatIndicator(rptMode);

        final SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (null != prefs)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (null != editor)
            {
                editor.putString(PREF_REPEAT_MODE, rptMode.name());
                editor.commit();
            }
        }

        if ((null != toastMsg) && (toastMsg.length() > 0))
        {
            showToast(toastMsg);
        }
    }

    private void showToast(final String toastMsg)
    {
        if (toastMsg != null && toastMsg.length() > 0)
        {
            if (toast == null)
            {
                // The toast is created once with empty text and then reused, so each new message
                // replaces the one on screen.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
    {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                // Any unknown mode falls through to the SEQUENTIAL drawing. SHUFFLE only changes
                // the tint and keeps the drawable already set.
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
    {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    // ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS both use the
                    // plain repeat icon and are told apart by their tint.
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onClick(final View view)
    {
        if (null != view)
        {
            int intcmd = view.getId();

            if (intcmd == R.id.play)
            {
                // Play pushes this playlist to the service and starts at the playlist's current
                // index, or at 0 when there is no playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX",
                        (null != playlist) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (intcmd == R.id.pause)
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (intcmd == R.id.stop)
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (intcmd == R.id.prev)
            {
                // When the service is playing this playlist, prev and next go to the service.
                // Otherwise only the local current index moves and the list redraws, without
                // starting playback.
                if (isPlayingCurrentPlaylist())
                {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (intcmd == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (intcmd == R.id.indicator_shuffle)
            {
                // Shuffle taps switch between SEQUENTIAL and SHUFFLE and show a matching toast
                // through setShuffleMode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (intcmd == R.id.indicator_repeat)
            {
                Playlist.RepeatMode rptMode = getRepeatMode();

                // Repeat taps cycle OFF → ONE_TRACK → ALL_TRACKS → OFF, each with its own toast.
                switch (rptMode)
                {
                    case OFF:
                        rptMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(rptMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        rptMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(rptMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        rptMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(rptMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }    // switch (rptMode)
            }    // else if (intcmd == R.id.indicator_repeat)
        }
    }    // onClick

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                // Once write-settings is granted, a parked request moves on to the
                // storage-permission step. If it was not granted, the parked request is dropped.
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    checkRingtonePermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private void requestWriteSettingsPermission(final int soundType, final int listIndex)
    {
        // Parks the sound type and row so they are still known after the settings screen returns
        // through onActivityResult.
        permissionRequestCode = soundType;
        pendingTrackIndex = listIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    // Opens the system write-settings page for this package. The result comes back
                    // through WRITE_SETTINGS_REQUEST_CODE.
                    final Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev627090.app671081"));
                    startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_REQUEST_CODE);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    // Clear the pending state
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;

                default:
                    // Clear the pending state
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(final DialogInterface dialogInterface)
            {
                // Clear the pending state
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void checkRingtonePermission(final int soundType, final int listIndex)
    {
        // Second permission step. The sound is set at once if external-storage write access is
        // held. Otherwise a rationale may be shown first, and the request uses the sound type as
        // its request code.
        permissionRequestCode = soundType;
        pendingTrackIndex = listIndex;

        final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            // shouldShowRequestPermissionRationale is true after an earlier denial, so the
            // explanation is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                permission))
            {
                final String rationale = getString(R.string.file_save_permission_request);

                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The stored permissionRequestCode is used as the request code, so
                            // onRequestPermissionsResult can map the answer back to a sound type.
                            final String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                            // Uses the stored code, which equals the soundType set above.
                            ActivityCompat.requestPermissions(Audio197516.this, perms,
                                permissionRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // Clear the pending state
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;

                        default:
                            // Clear the pending state
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface)
                    {
                        // Clear the pending state
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(rationale, listener, onCancelListener);
            }
            else
            {
                // With no rationale needed, the request goes out at once using soundType as the
                // request code.
                final String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                ActivityCompat.requestPermissions(Audio197516.this, perms,
                    soundType);
            }
        }
        else
        {
            // Each sound type maps to its RingtoneManager type. An unknown type sets nothing but
            // still clears the parked state.
            switch (soundType)
            {
            case SOUND_TYPE_RINGTONE:
                setAsRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case SOUND_TYPE_NOTIFICATION:
                setAsRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case SOUND_TYPE_ALARM:
                setAsRingtone(listIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            // Clear the pending state
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.c.a(this)
                                         .b(message)
                                         .a(listener)
                                         .b(listener)
                                         .a(onCancelListener)
                                         .b()
                                         .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // Request codes here are sound types. A grant sets the parked row as that kind of sound.
        // An empty grantResults, which happens when the request is interrupted, counts as a
        // denial. The parked state is cleared afterwards in every case.
        switch (requestCode)
        {
        case SOUND_TYPE_RINGTONE:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case SOUND_TYPE_NOTIFICATION:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case SOUND_TYPE_ALARM:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Clear the pending state
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void setAsRingtone(final int position, final int type)
    {
        final String extState = Environment.getExternalStorageState();

        // Setting a sound needs mounted external storage. Any other state, such as a removed or
        // read-only card, gives a toast that names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(extState))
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
                    // Live streams cannot become system sounds, so they are refused with a toast
                    // before any service call.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Ringtones can only be set on a phone
                        if ((!isPhoneDevice()) && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // SetRingtoneService gets the item, the playlist folder and the
                            // RingtoneManager type, and reports back with RINGTONE_SET or ERROR
                            // broadcasts.
                            Intent serviceIntent = new Intent(this,
                                SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Error message
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        // Below API 23 the WRITE_SETTINGS permission is granted at install, so true is returned
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean isPhoneDevice()
    {
        boolean phoneDevice = true;
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMan != null)
        {
            // Defaults to true when there is no TelephonyManager. PHONE_TYPE_NONE marks a device
            // without voice calling, such as a Wi-Fi-only tablet.
            phoneDevice = telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return phoneDevice;
    }

    private String ringtoneTypeName(final int type)
    {
        String name = "";

        switch (type)
        {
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
            // Only the three RingtoneManager types are accepted. Any other value throws
            // IllegalArgumentException, so callers must pass one of them.
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service is taken from the binder's reference. The seek bar is refreshed, and the
            // blink starts if this playlist is paused.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            // Show that we're bound
            serviceBound = true;

            // Update the display
            updateSeekBar();

            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkHelper != null)
                {
                    blinkHelper.start();
                }
            }

            // Sync the current playlist with the service's
            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A null or empty service playlist means nothing is playing that needs keeping, so
                // this screen's playlist is installed without autoplay.
                if ((svcPlaylist == null) || (svcPlaylist.size() == 0))
                {
                    // Push our current playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // See if the playlists match
                    if (playlist.matches(svcPlaylist))
                    {
                        // A matching service playlist replaces this screen's one, so both share
                        // one object and its current index and order from then on.
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Update the view
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }

                // An autoplay that was waiting for the connection starts at track 0 once the
                // playlists are reconciled.
                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }   // refreshPending
            }   // playlist / audioService not null

            // Update the shuffle and repeat state
            updateShuffleIndicator(getShuffleMode());
            // Indicators are redrawn after the sync because the mode getters may now read from the
            // adopted playlist.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared. The next playTrack sees serviceBound false and binds
            // again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Selects "Audio197516_cache.dat" as the cache file, so cache records for this
            // screen's tracks are kept in their own file.
            audioCacheService.selectCache("Audio197516_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    private void playTrack(final int position)
    {
        // The index is set before the adapter lookup, so the local playlist points at the chosen
        // row even when no service is bound.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // Without an adapter item at that position, or without a bound service, nothing is sent to
        // the service.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;
        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the title view makes updateSeekBar refresh the title from the service.
                trackTitleView = null;

                // If the connection was lost, the same play intent is used to bind again.
                // Otherwise the seek bar refreshes at once.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }   // audioService != null
        }   // audioItem != null
    }   // playTrack

    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        // Pause shows only while playing and the service's playlist matches this one. When another
        // playlist is playing, this screen still offers play.
        boolean currentPlaylist = (isPlaying) && isPlayingCurrentPlaylist();

        if (null == playButton)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility(currentPlaylist ? View.GONE : View.VISIBLE);
        }

        if (null == pauseButton)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(currentPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    // Set up the seek bar to reflect the play state of this playlist
    private void updateSeekBar()
    {
        // The bar is looked up again on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The max is the service duration and progress is the service position, so
                    // both sides of the bar use the service's units.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set up the current time, using the current position if it's valid.
                    // If it isn't, reset the seek bar and the current time.
                    int seekPos = audioService.getPosition();
                    // A position of -1 means there is no valid position, and the bar and label
                    // show 0:00.
                    if (seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total, with the same fallback as the
                    // current time.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        // Show total time
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // If we're playing, update the progress every second
                    if (audioService.isPlaying())
                    {
                        // progressUpdater re-posts itself every 1000 ms while playing, so this
                        // single post starts the update chain.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }   // audioService.isPlaying
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek the service, and only during this playlist's
                        // playback. The time label follows the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            // Seek only if we're playing the current playlist
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // audioService is non-null in this branch because of the check above, so the
                // button state follows the service's isPlaying.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }   // seekBar != null
    }   // updateSeekBar

    private boolean isPlayingCurrentPlaylist()
    {
        // Playlists are compared with Playlist.matches, not by reference. Most control updates and
        // all service broadcast handling depend on this check.
        return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    }

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // The chain stops when the service stops playing or when onStop clears seekBar.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Used to show current track info
    private void setTrackTitle(final String caption)
    {
        // statusText is set even when the view is missing, so onSaveInstanceState still stores the
        // latest title.
        statusText = caption;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(caption);
        }
    }

    private void setCurrentTime(final String time)
    {
        // The time label is looked up lazily, so the blink timer and the receivers work with
        // whatever view is found on first use.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time)
    {
        // Same lazy lookup as setCurrentTime, for the total-time label.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private String formatNowPlaying(AudioItem audioItem)
    {
        // Builds "Title (Artist, Album, Year)" from the non-empty parts and adds the uri when
        // shouldShareUri allows it. For example, title "Song", album "A" and year "1999" give
        // "Song (A, 1999)".
        String nowPlaying = "";

        if (audioItem != null)
        {
            if (audioItem.title != null && audioItem.title.length() > 0)
            {
                // Format as "Track (Artist, Album, Year)"
                nowPlaying = audioItem.title;

                // Now tack on any available metadata
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The parenthesis is only added when at least one part is present. With only a
                // year it becomes "Song (1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlaying += " (";

                    if (hasArtist)
                    {
                        nowPlaying += artist;
                        if (hasAlbum)
                        {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }   // hasArtist
                    else if (hasAlbum)
                    {
                        nowPlaying += album;
                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }   // hasArtist else hasAlbum
                    else if (hasYear)
                    {
                        nowPlaying += year;
                    }   // hasArtist else hasAlbum else hasYear

                    nowPlaying += ")";
                }   // hasArtist || hasAlbum || hasYear

                if (audioItem.shouldShareUri())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }

                    nowPlaying += audioItem.uri;
                }
            }   // audioItem.title.length > 0

            else if (audioItem.uri != null && audioItem.uri.length() > 0)
            {
                // With no title, the uri alone is used. With neither, the text inside listening_to
                // is empty.
                nowPlaying = audioItem.uri;
            }
        }

        // The result is always wrapped in the listening_to string, even when the text inside it is
        // empty.
        return (getString(R.string.listening_to, nowPlaying));
    }

    // Handle actions from the media service
    public class AudioServiceReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this playlist, so another
            // screen's playback does not drive these controls.
            if (isPlayingCurrentPlaylist())
            {
                // Playback state -- set the play / pause buttons and the seek bar
                if ("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
                    // valueOf throws NullPointerException when the STATE extra is missing, and
                    // IllegalArgumentException for a name that is not a PlaybackState.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state)
                    {
                    // Preparing resets the bar and shows the pause button before audio starts, and
                    // stops the blink with the label left visible.
                    case Preparing:
                        // We're preparing a player -- reset the seek bar,
                        // and set up the buttons for playing state.

                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkHelper != null)
                        {
                            if (null != currentTimeView)
                            {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the bar and time and shows play. The title is blanked unless
                    // it already shows the no_track text.
                    case Stopped:
                        // Reset the seek bar, and set the buttons to stopped state
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null)
                        {
                            if (null != currentTimeView)
                            {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing runs updateSeekBar, which restarts the one-second progress chain
                    // when the service reports playing.
                    case Playing:
                        updateSeekBar();

                        updatePlayPauseButtons(true);

                        if (blinkHelper != null)
                        {
                            if (null != currentTimeView)
                            {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;

                    // Paused shows play and starts blinking the current-time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                    }

                    // Rows are redrawn after every state change because row appearance depends on
                    // the playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                // Seek bar position
                else if ("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position extra defaults to 0 when missing, which shows as 0:00.
                        int pos = intent.getIntExtra("com.mivorio.dev627090.app671081.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                }

                // Now playing text
                else if ("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While stopped, real text is blanked when the
                    // title shows something other than no_track, matching the Stopped handling
                    // above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null)
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }

                // Error from AudioService
                else if (!"com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev627090.app671081.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the title line. A message that is null leaves the
                    // title unchanged.
                    String msg = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.ERROR_MESSAGE");
                    if (msg != null)
                    {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    private boolean differsFromLastBadHtml(String url)
    {
        // Returns false for a null URL, so a live stream with a null uri also skips the fetch.
        return (url != null && !url.equals(lastBadHtml));
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // Fetch state is cleared immediately. The dialog work is posted to the main-thread handler
        // because dialogs must be handled on the UI thread.
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            // Update the dialog on the UI thread
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GET_METADATA);

                    // Populate the fields of the track info
                    String eol = System.getProperty("line.separator");

                    // TrackMetadata.empty() is compared by reference, so only that shared instance
                    // counts as having no metadata.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        int length = metadata.getSongTitle().length();

                        // A non-empty song title goes below the track title after a blank line,
                        // for example "Station" + eol + eol + "Song".
                        if (length > 0)
                        {
                            // Add the song title to the track name
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Shoutcast metadata
                        trackInfoShoutcast = "";

                        // A non-zero online value counts as online. The listener counts and
                        // bitrate come from the same metadata object, one item per line.
                        boolean online = !(metadata.online == 0);

                        String onlineVal = (online) ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline);

                        trackInfoShoutcast += onlineVal;
                        trackInfoShoutcast += eol;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners);
                        trackInfoShoutcast += eol;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        trackInfoShoutcast += eol;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        trackInfoShoutcast += eol;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);

                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are set to empty, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // The scroll is reset so a freshly opened dialog starts at the top. A restored
                    // offset only applies after recreation.
                    trackInfoScrollY = 0;

                    // Show the track info dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBadHtml(item.uri);
                }   // Runnable.run
            });

        }   // handler != null
    }   // showTrackInfo

    private boolean cachedFileExists(final String uri)
    {
        // Needs the cache service to build the path, and returns false for a null or empty uri or
        // when no service is bound.
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * A background pass that matches cache records against the files and the playback state. It
     * clears downloaded flags, starts queued downloads when auto-download is on, and sets PLAYING,
     * STREAMING, PAUSED or STOPPED states. It returns whether anything changed.
     */
    final class CacheStateTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, because doInBackground reads activity's fields without
         * checking for null.
         */
        Audio197516 activity;

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean redraw;

            // Without a playlist or a cache service there is nothing to reconcile, and the task
            // reports no redraw.
            if (null != activity.playlist && null != activity.audioCacheService)
            {
                // Both settings are read once per pass, so a change during the loop takes effect
                // on the next pass.
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean cacheOnPlayEnabled = CacheSettings.isAutoDownloadEnabled();

                if (null != activity.audioService)
                {
                    // playingThis is true only when the service's playlist matches this screen's.
                    // Otherwise the current track is taken as AudioItem.empty(), so isSameAs
                    // compares rows against that empty item.
                    boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Use an empty track if our playlist isn't the one being played
                    AudioItem currentTrack = (playingThis) ? activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                    final int upper = activity.playlist.size();
                    redraw = false;

                    // The loop checks isCancelled on every item, so onStop's cancel(true) ends it
                    // after at most one more item.
                    for (int i = 0; i < upper && !this.isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (null != audioItem)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Marked as cached, but the file isn't usable
                                if (cacheItem.downloaded && !(cacheEnabled && activity.cachedFileExists(uri)))
                                {
                                    // The downloaded flag is kept only when caching is enabled and
                                    // the file exists. For example, disabling caching clears the
                                    // flag even if the file is still on disk.
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    redraw = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED record starts downloading only when auto-download is on
                                // and the item is a downloadable file, not a live stream.
                                if (cacheOnPlayEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Kick off pending download
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                // Marked as playing, but this isn't the current track
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!playingThis || !isCurrentTrack))
                                {
                                    // A row still marked PLAYING or STREAMING that is no longer
                                    // the current track of this playlist is set back to STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    redraw = true;
                                }
                            }

                            // There is a current track, and this is it. Show its state.
                            if (playingThis && isCurrentTrack)
                            {
                                // The current track gets STREAMING or PLAYING while playing,
                                // depending on isStreaming, or PAUSED when paused. A stopped
                                // current track keeps its recorded state.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        redraw = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        redraw = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    redraw = true;
                                }
                            }
                        }
                    }
                }
                // No service -- only check the cached flags
                else
                {
                    // With no audio service bound, only the downloaded flags are checked. No play
                    // states are changed because there is no playback to compare with.
                    final int upper = activity.playlist.size();
                    redraw = false;

                    for (int i = 0; i < upper && !this.isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (null != audioItem)
                        {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.hasItem(uri)
                                && activity.audioCacheService.getItem(uri).downloaded
                                && !(cacheEnabled && activity.cachedFileExists(uri)))
                            {
                                activity.audioCacheService.setDownloaded(uri, false);
                                redraw = true;
                            }
                        }   // audioItem != null
                    }   // For each audio item
                }   // No audio service
            }   // We have a playlist and cache service
            else
            {
                redraw = false;
            }

            // The flag is boxed so the raw AsyncTask can return it as an Object. onPostExecute
            // unboxes it.
            return new Boolean(redraw);
        }   // doInBackground

        @Override
        protected final void onCancelled()
        {
            // Do nothing
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            Boolean needRedraw = (Boolean) result;

            // Redraws only when the task was not cancelled and something changed, and only while a
            // RecyclerView still exists.
            if (!this.isCancelled() && needRedraw && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }   // onPostExecute
    }   // CacheStateTask

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheStateTask cacheStateTask;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // onPause resets this flag, and this callback comes later during a configuration change,
        // so the flag stays true from here until the next pause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
            // removed in onStop.
            String action = intent.getAction();

            if (!"com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev627090.app671081.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Carry the service's current track over to the new playlist and hand it to the service
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // With no service playlist, the new playlist is installed as it is. If the service holds a
        // different object that matches, the new playlist takes over the service's current track
        // and playback state. A service playlist that does not match makes this return without
        // changes.
        if (audioService != null && newPlaylist != null)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureLoaded();
                // When the service already holds this screen's current playlist, no index is
                // copied and only the playback state and installation below apply.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    int newCurrentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item the service
                    // reports as current. Otherwise the current item is looked up in the new
                    // playlist, first as an item and then by uri.
                    if (newCurrentIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(newCurrentIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            newCurrentIndex = newPlaylist.indexOf(audioItem);
                            if (newCurrentIndex == -1)
                            {
                                newCurrentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            newCurrentIndex = -1;
                        }
                    }

                    // A lookup miss (-1) leaves the new playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(newCurrentIndex))
                    {
                        newPlaylist.setCurrentIndex(newCurrentIndex);
                    }
                }
                // The new playlist takes the service's playback state, so the row display and
                // savePlaylistState see the live state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // startIndex is reset every time a playlist is handed over here, the same as in
            // playTrack and onServiceConnected.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The manager's replies arrive here. Loaded and expanded playlists replace the current
            // one, not-loaded triggers an expansion, and an ERROR with ERROR_EXPANDING removes the
            // spinner.
            String action = intent.getAction();

            if ("com.mivorio.dev627090.app671081.Audio197516.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or one that matches the old playlist.
                boolean sameAsService = (audioService != null) && ((audioService.getPlaylist() == null) ||
                    (audioService.getPlaylist().matches(playlist)));

                // The modes are read before the swap, so the persisted choices override whatever
                // the loaded file holds.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist recentPlaylist = Audio197516_PlaylistManager.getPlaylist();
                if (null != recentPlaylist)
                {
                    // The manager's static playlist becomes this screen's playlist. A null result
                    // leaves the current list untouched.
                    playlist = recentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, now carrying the current modes and synced index, is
                    // saved back through the manager.
                    savePlaylist();

                    // When the service was on the same tracks, it is switched to the new object so
                    // both keep sharing one playlist.
                    if (sameAsService)
                    {
                        // We had the same tracks, so tell the service we changed playlists
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // After the swap the blink is restarted if playback of this playlist is
                    // paused, since the receiver only starts it on a Paused broadcast.
                    if ((audioService != null) && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkHelper != null)
                            {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            }   // PLAYLIST_LOADED

            else if ("com.mivorio.dev627090.app671081.Audio197516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
            {
                // When the manager had nothing usable to load, a fresh expansion is asked for, and
                // the spinner is shown until it finishes.
                expandPlaylist();
            }   // PLAYLIST_NOT_LOADED

            // Refresh track list
            else if ("com.mivorio.dev627090.app671081.Audio197516.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
            {
                // Handled like PLAYLIST_LOADED, except the playlist is not saved again here. The
                // expand request already asked the manager to save after expanding.
                final boolean sameAsService = (audioService != null) && ((audioService.getPlaylist() == null) ||
                    (audioService.getPlaylist().matches(playlist)));
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();

                final Playlist recentPlaylist = Audio197516_PlaylistManager.getPlaylist();
                if (null != recentPlaylist)
                {
                    playlist = recentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sameAsService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is removed even when no playlist came back.
                hideRefreshProgress();
            }   // PLAYLIST_EXPANDED

            else if (!"com.mivorio.dev627090.app671081.Audio197516.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)
                && "com.mivorio.dev627090.app671081.Audio197516.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING changes the UI, by removing the spinner. valueOf throws
                // IllegalArgumentException for a status name that is not a PlaylistStatus.
                String statusName = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }

        }   // onReceive
    }   // PlaylistManagerReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private void showRefreshProgress()
    {
        // Replaces the refresh action with the indeterminate progress layout. Before the menu
        // exists it only sets progressPending, so onCreateOptionsMenu can show the spinner later.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    private void hideRefreshProgress()
    {
        // progressPending is cleared in both cases, so a hide that comes before the menu exists
        // also cancels a progress request that has not been shown yet.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    @Override
    protected void onToolbarSwatchReady(int groupColor, int accentColor)
    {
        // A groupColor of -1 means no colour and leaves the control bar as it is. Since -1 is
        // 0xFFFFFFFF as an int, opaque white is treated the same way.
        if (-1 != groupColor)
        {
            toolbarColor = groupColor;
            final LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (null != controlPanel)
            {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }
        // The accent colour, which may also be -1, is passed on, and in that case applyThemeColors
        // falls back to the toolbar theme.
        applyThemeColors(accentColor);
    }

    private void applyThemeColors(int themeAccentColor)
    {
        // Without an accent color, take the foreground color from the toolbar theme
        if (themeAccentColor == -1)
        {
            // If the toolbar theme attribute is not set (0), activeColor keeps its previous value,
            // which starts as 0xDFFFFFFF.
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            this.activeColor = themeAccentColor;
        }

        // inactiveColor starts equal to activeColor and is only dimmed when a toolbar theme exists
        // to derive it from.
        inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                this.activeColor);
        }

        // Play, pause, prev, next, the title and both times get the active colour. The shuffle and
        // repeat indicators are reset to inactive, so updateShuffleIndicator and
        // updateRepeatIndicator must run afterwards to show an active mode.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(activeColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }


        view = (ImageView) findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get the inactive tint here whatever the mode. onServiceConnected and the
        // manager receiver redraw them with the current mode.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(activeColor);
        }
    }   // applyThemeColors
}
