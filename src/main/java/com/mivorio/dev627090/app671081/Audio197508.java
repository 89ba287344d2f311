/*
 * Drives a screen that lists a set of audio tracks and controls their playback through a bound
 * audio service, while a cache service tracks downloads. The playlist is built in-process from
 * resource arrays, or, when it is expandable, comes from a playlist manager service that loads,
 * expands and saves it as a JSON file and answers through broadcasts. The receivers, the service
 * connection and the control handlers keep three things in step: the local playlist field, the
 * service's playlist, and the shuffle and repeat modes stored in shared preferences. Context-menu
 * actions set a track as ringtone, notification or alarm sound after a two-stage permission chain,
 * share it, manage its download, or open a track-info dialog that background tasks fill in.
 * onStart binds and registers receivers, onStop unbinds, unregisters and drops cached views, and
 * onPause stores the list position.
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

import com.mivorio.dev627090.app671081.AudioService.PlaybackState;
import com.mivorio.dev627090.app671081.CacheItem.CacheState;
import com.mivorio.dev627090.app671081.Playlist.AdvanceReason;
import com.mivorio.dev627090.app671081.Playlist.ExpandMode;
import com.mivorio.dev627090.app671081.Playlist.PlaylistExpander;
import com.mivorio.dev627090.app671081.Playlist.RepeatMode;
import com.mivorio.dev627090.app671081.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons, and also the item-click and
 * context-menu listener for PlaylistAdapter, which is why refreshPlaylistView passes this three
 * times when it creates the adapter.
 */
public class Audio197508 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    @Override
    protected void setContentView()
    {
        // The lookups in onCreate (the controls stub, the buttons, the recycler and the ad
        // container) expect ids from this layout.
        setContentView(R.layout.audio_main);
    }


    // region "Activity help overrides"

    @Override
    protected boolean isToolbarEnabled()
    {
        return (true);
    }


    @Override
    protected boolean isDetailActivity()
    {
        return (false);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return(false);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return("Audio");
    }


    /**
     * The parent class names come from a string array resource rather than from code, so changing
     * the navigation parents means editing that array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }


    static private boolean isFirstLaunch = true;
    /**
     * Static, so one helper instance is shared by every instance of this activity;
     * isParentReachable asks it with the fixed key below.
     */
    static private MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable()
    {
        return (parentChecker.isReachable(this, "material"));
    }

    // endregion

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioCacheLoader playlistCache;
    private int toolbarColor;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
     * reads it and starts the spinner once the item is created. It is also saved and restored
     * across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays describe a playlist that the manager service must load or expand;
     * it gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 and then clears
     * the flag; onCreate resets it on every creation.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainingInstance;
    private SeekBar seekBar;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle. It is saved in the bundle so a recreated activity
     * shows the same title, and the Stopped handling compares it against the no-track string.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the label resource has not been resolved yet; onCreate fills it once, and the share
     * paths use it as the fallback text.
     */
    int appNameId = -1;

    /**
     * applyThemeColors replaces both values, so these initial values only apply before it runs;
     * the indicators use inactiveColor for off states and activeColor for on states.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Every switch below is true and nothing in the file changes them; they decide which
     * context-menu entries and which toolbar share action appear, and onContextItemSelected checks
     * them again before acting.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * A Handler built with no arguments is tied to the looper of the thread that constructs the
     * activity, the main thread, so the runnables posted from task callbacks touch views and
     * dialogs on that thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Used only with startActivityForResult for the system write-settings screen. It must differ
     * from 1 to 3, which serve as both permission request codes and context-menu group ids.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TYPE_PROGRESS = 3;

    // Context menu groups (the ringtone groups share the REQUEST_* values)
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * onContextItemSelected dispatches on the group id and reads the track position from the item
     * id, so these values must stay distinct from each other and from 1, 2 and 3.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_START_OVER = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Together they hold one ringtone operation while the user goes through a permission dialog or
     * the system settings screen; -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Second stage of the ringtone chain. If storage write permission is already granted, it
     * applies the sound at once and clears the pending fields. If not, it asks for the permission,
     * through a rationale dialog when Android suggests one, and the answer arrives in
     * onRequestPermissionsResult, which reads pendingTrackIndex. Example: requestCode 2 and
     * trackIndex 5 with the permission granted call setRingtone(5, TYPE_NOTIFICATION).
     */
    private void saveWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                // The same handler serves both buttons. Only the positive button goes on to the
                // system permission prompt; the negative button, any other value, and a cancel all
                // discard the pending operation.
                showChoiceDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from the field when the button is
                                    // clicked; it equals the requestCode argument stored above, so
                                    // onRequestPermissionsResult can map it back to a sound type.
                                    ActivityCompat.requestPermissions(Audio197508.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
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
                    new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // With no rationale needed, the system prompt is shown at once, and the request
                // code again identifies the sound type for the result callback.
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestCode)
            {
                // Each request code maps to one RingtoneManager type; unknown codes fall to
                // default and do nothing, but the pending state is still cleared below because no
                // callback will arrive.
                case REQUEST_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * Asks the playlist manager service to load the stored JSON playlist, passing the maximum age
     * in milliseconds that it may have since it was expanded. The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver. onCreate passes either
     * one day or 0.
     */
    private void loadPlaylist(long ageSinceExpandedMillisecs)
    {
        Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197508.PlaylistManager.action.LOAD", null, this, Audio197508_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197508_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", ageSinceExpandedMillisecs);
        startService(intent);
    }


    /**
     * The running track-info task; the progress dialog's cancel listener and onDestroy cancel it,
     * and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. onPrepareDialog reads it to start the fetch, and it is
     * saved in the bundle, where onCreate uses it only to choose the playlist load age.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Volatile because the metadata callback writes it. It holds the URI of the last live stream
     * that returned no usable metadata, so isNewHtml can skip fetching that stream again.
     */
    volatile String lastBadHtml;

    /**
     * True for a non-null URL that is not the last stream that failed. Example: after stream X
     * returned empty metadata, asking again for X shows the dialog with empty info and starts no
     * new fetch.
     */
    private boolean isNewHtml(String url)
    {
        return (url != null && !url.equals(lastBadHtml));
    }


    /**
     * Needs a bound cache service, because the file path comes from the service's mapping of the
     * URL; with no service, or a null or empty URL, it reports no file. CacheStatusTask calls it
     * from its background thread.
     */
    private boolean hasCachedFile(String url)
    {
        return (audioCacheService != null && url != null && url.length() > 0
            && new File(audioCacheService.getPath(url)).exists());
    }


    /**
     * Called from task callbacks when info is ready. The task references are cleared at once so a
     * cancel no longer targets a finished task. The dialog work is posted to uiHandler so it runs
     * on the main thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // creates a fresh one and its onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_TYPE_PROGRESS);

                    String newline = System.getProperty("line.separator");

                    // The metadata is compared by reference with the shared empty instance; a null
                    // or empty result leads to the plain branch below, which shows only the item's
                    // own title and description.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        // Example: item title "Radio" and song title "Tune" give "Radio", a blank
                        // line, then "Tune"; an empty song title leaves only "Radio".
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Any non-zero online value counts as online.
                        String onlineText = metadata.online != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline);

                        String currentListenersText = getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners);

                        String peakListenersText = getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners);

                        String maxListenersText = getString(R.string.metadata_max_listeners,
                            metadata.maxListeners);

                        String bitrateText = getString(R.string.metadata_bitrate,
                            metadata.bitrate);

                        // The stream details become five lines in a fixed order: status, current
                        // and unique listeners, peak, maximum, then bitrate.
                        trackInfoShoutcast =
                            onlineText + newline +
                            currentListenersText + newline +
                            peakListenersText + newline +
                            maxListenersText + newline +
                            bitrateText;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared on this path, so onPrepareDialog hides
                    // those sections; only title, stream details and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown dialog starts scrolled to the top; only a restored dialog uses
                    // a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }


    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored so a click on a
        // row that is being removed does not start playback.
        if (position >= 0)
            playTrack(position);
    }


    /**
     * Each entry stores the track position as its item id, and onContextItemSelected reads it
     * back. The track-info entry appears only when the item exists; the ringtone entry also
     * requires telephony, while the notification and alarm entries do not.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (showRingtoneOption)
            {
                if (isPhoneAvailable())
                    menu.add(REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption)
                menu.add(REQUEST_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

            if (showAlarmOption)
                menu.add(REQUEST_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

            if (showShareOption)
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }


    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
     * persists the mode and shows optional feedback. A service copy that hasSameOrder reports as
     * matching the local one is not shuffled again, so the two orders stay aligned. Nothing is
     * shuffled for SEQUENTIAL, which only sets the mode.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String feedback)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                boolean shuffleServicePlaylist = true;

                if (playlist != null && servicePlaylist.hasSameOrder(playlist))
                    shuffleServicePlaylist = false;

                if (shuffleServicePlaylist)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        // The mode is stored under PLAYLIST_MODE in the shared preferences file that
        // getShuffleMode reads. commit writes synchronously, so the next read sees the new value.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor edit = preferences.edit();

            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (feedback != null && feedback.length() > 0)
            showToast(feedback);
    }


    // Applies the active color (swatch or toolbar theme) and the derived inactive color to the controls.
    private void applyThemeColors(int swatchColor)
    {
        // -1 asks for the toolbar theme's text color; with no toolbar theme, activeColor keeps its
        // previous value.
        if (swatchColor == -1)
        {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
        }
        else
            activeColor = swatchColor;

        // inactiveColor falls back to activeColor when there is no toolbar theme; otherwise the
        // theme derives it from the active color.
        inactiveColor = activeColor;

        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), activeColor);

        ImageView imageView = null;

        // The transport controls, title and times take the active color. The shuffle and repeat
        // indicators start with the inactive color, and the updateShuffleIndicator and
        // updateRepeatIndicator calls switch them to active when a mode is on.
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }


    /**
     * Order: base setup, controls inflation, button wiring, recycler setup, state restore, then
     * choosing how the playlist is obtained, then audio stream, ad, rotation and colors. The
     * playlist branch depends on the flags restored from the bundle, so the restore must come
     * first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio197508_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking one
            // from the stub; a null inflation hides the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Button references are looked up only when still null and then kept for
        // updatePlayPauseButtons.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = null;

        button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size means item changes do not trigger a re-measure of the recycler itself; the
        // recycler view is assumed to be present in the layout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppStrings.getLabelId(this);

        boolean trackInfoDialogPending = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress counts as a pending dialog. Example: an item was saved mid-fetch
            // but the dialog was not showing, so the flag is still true and the playlist load
            // below uses age 0.
            trackInfoDialogPending = gettingTrackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Only a non-null saved title is re-applied, so a never-set title leaves the layout's
            // default text.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // When the manager service is idle, this activity decides the source itself. When the
        // service is already loading or expanding, for instance after a rotation mid-load, the
        // branch below only restores the flags and the spinner and waits for the broadcast.
        if (!Audio197508_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio197508_track_types,
                R.array.Audio197508_track_files);

            if (playlistExpandable)
            {
                // Load the stored playlist; force a fresh one while track info is being shown.
                needRefreshAction = true;
                // One day (86,400,000 ms) normally, 0 when track info was showing or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoDialogPending ? EXPANDABLE_CACHE_AGE_MILLISECS : 0);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the stored shuffle and repeat modes, so no broadcast is needed before
                // showing it.
                PlaylistExpander expander = new PlaylistExpander(this);
                // This playlistId must match the one in expandPlaylist, since both build the
                // playlist for the same track arrays.
                expander.playlistId = "Audio197508/playlist_671081_627090_197508";

                expander = expander.addTracks(this,
                    R.array.Audio197508_track_files,
                    R.array.Audio197508_track_titles,
                    R.array.Audio197508_track_descriptions,
                    R.array.Audio197508_track_types);

                expander.expandMode = ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                // The built playlist goes straight into the adapter; the service learns of it only
                // when onServiceConnected or playTrack hands it over.
                playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // Load/expand already in progress.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio197508_track_types,
                    R.array.Audio197508_track_files);

            // Expanding can take a while, so the refresh spinner is shown; showRefreshProgress
            // defers it if the menu is not yet built.
            if (Audio197508_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded once here; it stays -1 if no display is returned.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 uses the toolbar theme color for now; onToolbarSwatchReady calls applyThemeColors
        // again when a swatch or title color is known.
        applyThemeColors(-1);
    }


    private int displayRotation = -1;
    /**
     * True while the track-info dialog is open; the dialog's button and cancel clear it, and it is
     * saved so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;

    /**
     * Looks the seek bar up on every call because onStop drops the reference. The bar is enabled
     * only while the bound service plays this playlist. It is then sized to the track duration,
     * positioned, given a drag listener and, while playing, started on the one-second refresh
     * loop; otherwise it is disabled.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // A null title view means the title was dropped by onStop or playTrack, so the
                    // now-playing text is applied again here.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();

                    // -1 means the service has no position yet, so the bar rests at 0 and the
                    // label shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    // The duration is read again for the label; -1 also shows 0:00.
                    duration = audioService.getDuration();

                    if (duration != -1)
                        setTimeTotal(TimeFormatter.format(duration));
                    else
                        setTimeTotal("0:00");

                    // Starts the progressUpdater loop one second later; the loop keeps itself
                    // going only while the service is playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags act. A drag seeks the service only when it is playing
                        // this playlist, but the time label follows the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }
                });

                // Brings the buttons into line with the service's state whenever the bar is set
                // up.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }


    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * is on this playlist. Example: with the service playing another playlist, isPlaying is true
     * but play is still shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }


    /**
     * The view is found on first use and cached until onStop clears other cached views.
     */
    private void setTimeCurrent(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }


    /**
     * Flipped on each tick by the blink runnable, which toggles the current-time label between
     * visible and invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    private BlinkTimer titleBlinker =
        new BlinkTimer(
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (timeCurrentView != null)
                    {
                        if (blinkVisible)
                            timeCurrentView.setVisibility(View.VISIBLE);
                        else
                            timeCurrentView.setVisibility(View.INVISIBLE);

                        blinkVisible = !blinkVisible;
                    }
                }
            }
        );


    /**
     * Called when the service reports Paused, so the elapsed time flashes.
     */
    private void startBlinking()
    {
        if (titleBlinker != null)
            titleBlinker.start();
    }


    /**
     * Does nothing until the time label has been looked up. Otherwise it stops the timer and
     * forces the label visible, so stopping during an invisible phase does not leave it hidden.
     */
    private void stopBlinking()
    {
        if (titleBlinker != null && timeCurrentView != null)
        {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Both modes come from the stored preferences, not from the current playlist.
     */
    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }


    /** Used to update time/seekbar position at 1-second intervals. */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                    else
                    {
                        // A -1 position goes to the bar as is, and the label shows 0:00.
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    /**
     * Same lazy lookup as setTimeCurrent, for the total-duration label.
     */
    private void setTimeTotal(String text)
    {
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);

        if (timeTotalView != null)
            timeTotalView.setText(text);
    }


    /**
     * 60 × 60 × 24 × 1000 = 86,400,000 ms, one day; the maximum playlist age passed to
     * loadPlaylist on normal starts and restarts.
     */
    final static int EXPANDABLE_CACHE_AGE_MILLISECS = 60 * 60 * 24 * 1000;


    /**
     * The playlist is handed to the manager through its static current-playlist slot before the
     * service starts, because the save intent carries only the file name, the same file that
     * loadPlaylist reads.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197508.PlaylistManager.action.SAVE", null, this, Audio197508_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197508_playlist.json");
        Audio197508_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Reconciles the cache service's entries with the playlist and the service's playback state on
     * a background thread. It returns whether anything changed, and onPostExecute then refreshes
     * the list. The activity field must be set before execute, and the task reads the activity's
     * fields from its worker thread.
     */
    final class CacheStatusTask extends AsyncTask
    {
        Audio197508 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // deleteUnusedFiles follows the caching setting and downloadQueuedFiles the
                // auto-download setting; both are read once per run.
                boolean deleteUnusedFiles = CacheSettings.isCachingEnabled();
                boolean downloadQueuedFiles = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isPlayingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // The placeholder keeps isSameAs from matching any real current track when the
                    // service is on another playlist.
                    AudioItem currentItem = isPlayingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i)
                    {
                        // Checked before each track so that cancel(true) from onStop ends the loop
                        // early.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;

                            // isCurrent is only acted on together with isPlayingCurrent, so the
                            // AudioItem.empty() placeholder never marks a track.
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // Clear the downloaded flag unless the cached file can be kept.
                                if (cacheItem.downloaded && !(deleteUnusedFiles && activity.hasCachedFile(url)))
                                {
                                    // Example: with caching disabled, deleteUnusedFiles is false,
                                    // so every entry marked downloaded is reset even when its file
                                    // is on disk.
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                                CacheState cacheState = cacheItem.state;

                                // Queued entries start downloading only if the setting allows it,
                                // the item is downloadable and it is not a live stream. Entries
                                // still marked PLAYING or STREAMING that are not the service's
                                // current track fall back to STOPPED.
                                if (downloadQueuedFiles && cacheState == CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri, false, false);
                                }
                                else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                    if (!isPlayingCurrent || !isCurrent)
                                    {
                                        activity.audioCacheService.setStatus(url, CacheState.STOPPED);
                                        changed = true;
                                    }
                            }

                            // Mark the current track with the service's playback state.
                            if (isPlayingCurrent)
                                if (isCurrent)
                                {
                                    // Playing maps to STREAMING or PLAYING depending on the
                                    // service, and paused maps to PAUSED; any other state, such as
                                    // preparing, leaves the stored status as it is.
                                    if (activity.audioService.isPlaying())
                                        if (activity.audioService.isStreaming())
                                        {
                                            activity.audioCacheService.setStatus(url, CacheState.STREAMING);
                                            changed = true;
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus(url, CacheState.PLAYING);
                                            changed = true;
                                        }
                                    else if (activity.audioService.isPaused())
                                    {
                                        activity.audioCacheService.setStatus(url, CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the downloaded flags are reconciled;
                    // playback states are left alone.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;

                            if (activity.audioCacheService.hasItem(url)
                                && activity.audioCacheService.getItem(url).downloaded
                                && !(deleteUnusedFiles && activity.hasCachedFile(url)))
                            {
                                activity.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed so the untyped AsyncTask result can carry it; onPostExecute unboxes it.
            return(new Boolean(changed));
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object resultObject)
        {
            Boolean changed = (Boolean)resultObject;

            if (!isCancelled())
            {
                if (changed)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private CacheStatusTask cacheStatusTask;

    private AudioCacheService audioCacheService;

    /**
     * cacheServiceBound and serviceBound are set by the connection callbacks. bindRequested is set
     * as soon as bindService is called, so onStart does not bind twice and onStop unbinds even if
     * the connection has not arrived yet.
     */
    private boolean cacheServiceBound;
    private boolean serviceBound = false;
    private boolean bindRequested = false;


    /**
     * Creates the adapter on first use and later only swaps its playlist, so the recycler keeps
     * its adapter and listeners. The list is then scrolled to the position savePlaylistState
     * stored in this activity's own preferences, a separate file from the shared modes file.
     * Finally a pending refresh may start playback.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio197508));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Restore the stored list position, if any.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (refreshPending && playlist != null && audioService != null)
            {
                // A pending refresh starts track 0 when the service is stopped, or when it is
                // paused on a different playlist. Example: paused on this same playlist, nothing
                // restarts; the flag is cleared whenever the block runs.
                boolean isSame = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                    playTrack(0);

                refreshPending = false;
            }
        }
    }


    /**
     * Content for the track-info dialog, filled by showTrackInfo, read by onPrepareDialog and
     * saved in the bundle so a rotated dialog shows the same text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;


    /* Use this check to determine whether we can make the phone functions available.
     * (Wi-Fi players don't have this capability).*/

    private boolean isPhoneAvailable()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, so only an explicit PHONE_TYPE_NONE hides
        // the ringtone option.
        return tm == null ||  tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }



    /**
     * Registered in onStart for the ringtone service's two result actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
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
     * Handles the manager service's outcomes. LOADED installs the stored playlist and re-saves it,
     * NOT_LOADED starts an expansion, EXPANDED installs the fresh playlist and stops the spinner,
     * and ERROR stops the spinner for expansion failures. A SAVED broadcast matches no branch and
     * is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app671081.Audio197508.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the local playlist is replaced: true when the service has no
                // playlist yet or is on the old local one, so that the service follows the new
                // list.
                boolean isPlayingCurrent = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Read from preferences before the swap and copied onto the loaded playlist, so
                // the user's stored modes override whatever the loaded list carried.
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio197508_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // Copy persistent prefs to new playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service gets the new list, keeping its current track and state, before
                    // the adapter shows it, so rows drawn next already see the carried-over index.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateIndicators();

                    // Writes the loaded list back with the copied modes.
                    savePlaylist();

                    if (isPlayingCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Rebuilds the seek bar for the new list and resumes the paused blink if the
                    // service is paused on it.
                    setupSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getPlaybackState() == PlaybackState.Paused)
                            startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev627090.app671081.Audio197508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.mivorio.dev627090.app671081.Audio197508.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same sequence as LOADED, except that it does not save, because expandPlaylist
                // asked the manager to save after expanding. The spinner is hidden even when no
                // playlist came back.
                boolean isPlayingCurrent = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio197508_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // Copy persistent prefs to new playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateIndicators();

                    if (isPlayingCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.mivorio.dev627090.app671081.Audio197508.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusCode = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS");
                if (statusCode != null)
                {
                    // valueOf expects the status string to name a PlaylistStatus constant and
                    // throws for any other string; only ERROR_EXPANDING acts, by hiding the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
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
        }
    }


    // Hands the given playlist to the service, carrying over the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist. If the service has no playlist, the
        // new one is handed over directly. If the service's list differs from the local field and
        // does not match the new one, the method returns without touching the service. Otherwise
        // the new list takes the service's current index and playback state before being handed
        // over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureLoaded();

                // Callers assign the new list to the field before calling, so this compares the
                // service's list with the new one.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // The service's index is kept if it still points at the service's current
                    // item. Example: index 4 holding that item makes the new list current at 4;
                    // with index -1 and the item found at 7 in the new list, the new list becomes
                    // current at 7.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // The lookup tries the item first and the URL second. If both give -1,
                            // the isValidIndex check below leaves the new playlist's index unchanged.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copying the state lets the adapter and savePlaylistState reflect what the
                // service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }


    /**
     * Reacts to the audio service's broadcasts only while the service plays this playlist, so
     * another playlist's events never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist())
            {
                if ("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);

                    // valueOf throws for a missing or unknown state name.
                    PlaybackState playbackState = PlaybackState.valueOf(state);
                    switch (playbackState)
                    {
                        // A new track is starting: show its text, show pause, stop blinking and
                        // reset the position to 0.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            stopBlinking();

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setTimeCurrent("0:00");
                            break;

                        case Stopped:
                            // onStop may have dropped the seek bar, so it is looked up again
                            // before being reset.
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setTimeCurrent("0:00");

                            updatePlayPauseButtons(false);

                            stopBlinking();

                            // A stopped player blanks the title, except when the title is already
                            // the no-track message.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;

                        case Playing:
                            // setupSeekBar sizes the bar for the track and restarts the one-second
                            // loop.
                            setupSeekBar();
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

                    // Rows show per-track state, so every state change redraws the list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing position extra moves the bar to 0.
                        int position = intent.getIntExtra("com.mivorio.dev627090.app671081.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no-track message. Non-empty text is blanked while the
                    // service is stopped, unless the title already shows the no-track message.
                    // Example: stopped with a track title displayed, new text "Song" is shown as
                    // "".
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.no_track);
                    else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped)
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";

                    setTrackTitle(nowPlayingText);
                }
                else if ("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev627090.app671081.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.ERROR_MESSAGE");
                    // The error replaces the title line; a broadcast without a message changes
                    // nothing.
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private AudioService audioService;


    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service object. From here on audioService is
            // non-null until onDestroy clears it.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

            serviceBound = true;

            // Runs before the playlist sync, so the bar reflects the service's current list.
            setupSeekBar();

            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused)
                startBlinking();

            // Set or sync the service to the currently open playlist.

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A non-empty service list that matches the local one is adopted, so the
                    // activity and the service share a single object and its index and state. An
                    // empty or missing service list receives the local one. A non-matching service
                    // list is left alone.
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if (playlist.matches(servicePlaylist))
                        {
                            // Use the service's playlist if it matches.
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // The adapter must show the adopted object, or rows would read from
                            // the replaced one.
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }

                    // A refresh that was waiting for the service starts track 0 now that the
                    // service is connected.
                    if (refreshPending)
                    {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }

            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };


    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;

            // Points the cache service at this activity's own cache file.
            audioCacheService.selectCache("Audio197508_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // The cache service object is kept; only the bound flag and playlistCache are dropped.
            playlistCache = null;
        }
    };


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    /**
     * Moves the local cursor first and takes the item from the adapter. Only when an item exists
     * and the service is known does it hand the playlist over and send a play command with the
     * track index. Without a bound connection it binds with the same intent, and
     * onServiceConnected then sets up the seek bar.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        boolean startPlaying = item != null;

        if (startPlaying && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", index);
            startService(intent);

            // A null title view makes setupSeekBar re-read the now-playing text for the new track.
            trackTitleView = null;

            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                setupSeekBar();
        }
    }


    /**
     * Both callers pass one click handler that switches on the button value, and a cancel handler;
     * only the positive button keeps the pending operation alive.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener choiceHandler, DialogInterface.OnCancelListener cancelHandler)
    {
        new android.support.v7.app.c.a(this)
            .b(message)
            .a(choiceHandler)
            .b(choiceHandler)
            .a(cancelHandler)
            .b()
            .show();
    }


    /**
     * Replaced from the stored preference in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;


    /**
     * One Toast is reused, so repeated feedback from quick toggles updates the same message.
     */
    private Toast toast = null;


    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }


    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * active color, and ALL_TRACKS the plain icon in the active color; other values look like OFF.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            switch (repeatMode)
            {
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

    /**
     * SEQUENTIAL and unknown values show the shuffle icon in the inactive color, while SHUFFLE
     * only recolors the existing icon to the active color.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }


    /**
     * Sets the mode on the service and on the local playlist, which may be separate objects, then
     * updates the indicator and stores the mode under REPEAT_MODE, which getRepeatMode reads, and
     * shows optional feedback.
     */
    private void setRepeatMode(RepeatMode repeatMode, String feedback)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (feedback != null && feedback.length() > 0)
            showToast(feedback);
    }

    /**
     * Stores the first fully visible row, or 0 if none, so refreshPlaylistView can scroll back
     * there. The playlist's playback state name and current index go into the same file. onPause
     * and the refresh action call it.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (itemPosition == RecyclerView.NO_POSITION)
                itemPosition = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", itemPosition);

                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }


    /**
     * statusText is recorded even when the view cannot be found, so the bundle and the Stopped
     * handling still see the latest text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }


    /**
     * The stored preference decides, with OFF as its default; the playlist and the service are
     * consulted only if no preferences object is returned. A stored name that matches no
     * RepeatMode makes valueOf throw.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
            mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }

        return (mode);
    }


    /**
     * Same scheme as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = null;

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
            mode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }

        return(mode);
    }


    private boolean isPlayingCurrentPlaylist()
    {
        // The playlist can still be null here while it is being loaded or expanded.

        boolean isThisPlaylist = false;

        // False when either side is missing; otherwise the local playlist decides whether the
        // service's list counts as the same one.
        if (audioService != null && playlist != null)
            isThisPlaylist = playlist.matches(audioService.getPlaylist());

        return(isThisPlaylist);
    }


    /**
     * Below Android 6.0 (API 23) writing system settings needs no runtime grant, so the answer is
     * true.
     */
    private boolean canWriteSettings()
    {
        boolean enabled = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            enabled = Settings.System.canWrite(this);

        return(enabled);
    }


    /**
     * Builds the share text from the title, the optional artist, album and year in parentheses,
     * and the URI when the item allows sharing it. Example: title "Song", artist "A", no album,
     * year "1999" gives "Song (A, 1999)". With no title, only the URI is used; with neither, an
     * empty subject goes into the string.
     */
    private String getListeningToText(AudioItem item)
    {
        String subjectText = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                subjectText = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean usesMetadata = false;

                if (artist != null && artist.length() > 0)
                    usesMetadata = true;
                else if (album != null && album.length() > 0)
                    usesMetadata = true;
                else if (year != null && year.length() > 0)
                    usesMetadata = true;

                if (usesMetadata)
                {
                    subjectText += " (";

                    if (artist != null && artist.length() > 0)
                    {
                        subjectText += artist;

                        if (album != null && album.length() > 0)
                            subjectText += ", " + album;

                        if (year != null && year.length() > 0)
                            subjectText += ", " + year;
                    }
                    else if (album != null && album.length() > 0)
                    {
                        subjectText += album;

                        if (year != null && year.length() > 0)
                            subjectText += ", " + year;
                    }
                    else if (year != null && year.length() > 0)
                    {
                        subjectText += year;
                    }

                    subjectText += ")";
                }

                if (item.shouldShareUri())
                {
                    String url = item.uri;

                    if (subjectText.length() > 0)
                        subjectText += " ";

                    subjectText += url;
                }
            }
            else
            {
                String url = item.uri;

                if (url != null && url.length() > 0)
                    subjectText = item.uri;
            }
        }

        return(getString(R.string.listening_to, subjectText));
    }


    /**
     * First stage of the ringtone chain on devices where writing settings needs a grant. It stores
     * the pending operation, and the positive button opens the system write-settings screen for
     * this package; the return lands in onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permissionIntent.setData(Uri.parse("package:com.mivorio.dev627090.app671081"));
                            startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            // The decision rests on a fresh canWriteSettings check rather than on resultCode. When
            // it passes, the stored operation continues to the storage permission stage; otherwise
            // it is dropped.
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    saveWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Request codes 1 to 3 map back to the three sound types and use the stored track index. An
     * empty grantResults, which a cancelled request can produce, or a denial does nothing. The
     * pending fields are cleared after every code, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add the share action if it should be shown.

        if (showShareAction)
        {
            // The share item is forced to show in the toolbar with its icon whenever the share
            // action is enabled, and removed otherwise.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item exists only when a refresh makes sense; keeping its reference lets
        // showRefreshProgress swap in the spinner, including one deferred before the menu was
        // built.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }


        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    /**
     * Runs each time the menu opens and checks the sub-menu entries that match the stored modes.
     * Any shuffle mode other than SEQUENTIAL checks the on entry, and unknown repeat modes check
     * off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null)
            {
                ShuffleMode shuffleMode = getShuffleMode();

                int selectedItemId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem selectedItem = shuffleMenu.findItem(selectedItemId);

                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null)
        {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();

                int selectedRepeatItemId;
                switch (repeatMode)
                {
                    case OFF:
                        selectedRepeatItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        selectedRepeatItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedRepeatItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        selectedRepeatItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem selectedSubItem = repeatModeMenu.findItem(selectedRepeatItemId);

                if (selectedSubItem != null)
                    selectedSubItem.setChecked(true);
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Replaces the refresh item with an indeterminate progress view. Before the menu exists it
     * only sets the flag, so onCreateOptionsMenu can start the spinner later.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }


    /**
     * Restores the plain refresh item and drops any deferred request.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);

        startProgressWhenReady = false;
    }


    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. The cache
     * task is cancelled, the audio service unbound even if the bind is still pending, and the
     * receivers unregistered and nulled so onStart registers fresh ones.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
            if (!Audio197508_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();

        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound || bindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        stopBlinking();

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

        // Dropping these references makes setupSeekBar look the views up again, and makes a queued
        // progressUpdater run stop rescheduling.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }


    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;


    @Override
    protected void onStart()
    {
        super.onStart();

        // The stored player type is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only once per start. bindRequested covers the time before the connection arrives,
        // and onStop resets both flags.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev627090.app671081.audio.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered here only if onStop has cleared it, so a start never
        // registers one twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev627090.app671081.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                this.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev627090.app671081.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                this.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            // PLAYLIST_SAVED is included in the filter, although PlaylistManagerReceiver has no
            // branch for it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.Audio197508.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev627090.app671081.Audio197508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app671081.Audio197508.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app671081.Audio197508.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app671081.Audio197508.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                this.registerReceiver(playlistManagerReceiver, filter);
        }

        // Before the service connects, the service is null and this leaves the bar disabled;
        // onServiceConnected sets it up again.
        setupSeekBar();
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists react. The manager's stored status picks the action: EXPANDED
        // starts a new expansion, SAVED reloads the file with the one-day age, and any other
        // status does nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio197508_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(EXPANDABLE_CACHE_AGE_MILLISECS);
        }
    }


    /**
     * Registers a playlist with the same id and stored modes, built without tracks, in the
     * manager's current slot. It then passes the four resource array ids so the service can add
     * the tracks, and asks it to save afterwards. The answer arrives as PLAYLIST_EXPANDED or
     * ERROR, and the spinner shows meanwhile.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197508.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio197508_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        // This is the same playlistId as the non-expandable path in onCreate.
        expander.playlistId = "Audio197508/playlist_671081_627090_197508";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio197508_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID", R.array.Audio197508_track_files);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio197508_track_titles);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio197508_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio197508_track_types);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197508_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position stored by onCreateTrackContextMenu; -1 marks items
        // from elsewhere, which go to the base class.
        int position = item.getItemId();

        if (position == -1)
            return (super.onContextItemSelected(item));

        switch (item.getGroupId())
        {
            // For the three sound types, the write-settings stage is skipped when already allowed.
            // Example: alarm on track 4 without the grant goes requestWriteSettings(3, 4), then
            // the settings screen, then onActivityResult, then saveWithPermission(3, 4), an
            // optional prompt, and finally setRingtone(4, TYPE_ALARM).
            case REQUEST_RINGTONE:
                if (showRingtoneOption)
                    if (canWriteSettings())
                        saveWithPermission(REQUEST_RINGTONE, position);
                    else
                        requestWriteSettings(REQUEST_RINGTONE, position);
                break;

            case REQUEST_NOTIFICATION_SOUND:
                if (showNotificationOption)
                    if (canWriteSettings())
                        saveWithPermission(REQUEST_NOTIFICATION_SOUND, position);
                    else
                        requestWriteSettings(REQUEST_NOTIFICATION_SOUND, position);
                break;

            case REQUEST_ALARM_SOUND:
                if (showAlarmOption)
                    if (canWriteSettings())
                        saveWithPermission(REQUEST_ALARM_SOUND, position);
                    else
                        requestWriteSettings(REQUEST_ALARM_SOUND, position);
                break;

            // Sends the track's share text as plain text; a missing item or playlist shows an
            // error instead, and no chooser opens.
            case MENU_GROUP_SHARE:
                if (showShareOption)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem playItem = playlist.getItem(position);
                        if (playItem != null)
                        {
                            String subjectText = getListeningToText(playItem);
                            if (subjectText.length() == 0)
                                subjectText = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, subjectText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            // Records the item and opens the progress dialog; onPrepareDialog starts the actual
            // fetch.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem playItem = playlist.getItem(position);
                    if (playItem != null)
                    {
                        playItem.type.isLiveStream();
                        gettingTrackInfoItem = playItem;
                        showDialog(DIALOG_TYPE_PROGRESS);
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD_AND_PLAY:
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null)
                {
                    // autoPlay is true only for the download-and-play entry. Live streams and
                    // items that cannot be downloaded are skipped. Without a bound cache service,
                    // the request goes to it as a start intent carrying the URI.
                    boolean autoPlay = item.getGroupId() == MENU_GROUP_DOWNLOAD_AND_PLAY;

                    AudioItem playItem = playlist.getItem(position);
                    if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                            audioCacheService.download(playItem.uri, false, autoPlay);
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", playItem.uri);
                            intent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", autoPlay);
                            startService(intent);
                        }
                    }
                }
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; otherwise the selection does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem downloadingItem = playlist.getItem(position);
                    if (downloadingItem != null)
                        audioCacheService.cancelDownload(downloadingItem.uri);
                }
                break;

            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME:
                playTrack(position);
                break;

            case MENU_GROUP_PAUSE:
                // Pause and stop apply only when the row is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case MENU_GROUP_START_OVER:
                if (audioService != null && playlist != null)
                {
                    boolean changed;

                    // For the current track the service seeks to 0 and the stored progress is
                    // reset. For another track only the stored progress is reset, which needs the
                    // cache service. The list is redrawn only when something changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(position), 0);

                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    else
                        changed = false;

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case MENU_GROUP_DELETE_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem playItem = playlist.getItem(position);
                    if (playItem != null)
                    {
                        // Deletes through the bound cache service or, if it is not bound, through
                        // a start intent with the same URI.
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(playItem.uri);
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", playItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                // Groups not listed return the base class's answer; the groups handled above
                // report true even when their conditions did nothing.
                return (super.onContextItemSelected(item));
        }

        return (true);
    }


    /**
     * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
     * and telephony for the ringtone type only. Each failure shows its own toast. On success the
     * item, folder and type go to SetRingtoneService, whose result is broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int index, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    else if (isPhoneAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Throws for any type other than the three RingtoneManager types that setRingtone receives.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String typeName = null;

        switch (ringtoneType)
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

        return (typeName);
    }


    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            // Play hands the local playlist to the service and starts it at the local current
            // index, or at 0 with no playlist; it needs the service to be known.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);

                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                // When the service is on this playlist, previous and next go to it as commands.
                // Otherwise only the local cursor moves and the list redraws, so the next play
                // starts from the new position.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Update display only.

                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    // Update display only.

                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                ShuffleMode shuffleMode = getShuffleMode();

                // Toggles between the two modes; only SEQUENTIAL switches on shuffle.
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            // The info layout is inflated when the dialog is created and kept in trackInfoView, so
            // onPrepareDialog and onSaveInstanceState can reach its views. The button and a cancel
            // both mark the dialog as closed.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.c.a(this)
                .a()
                .a(trackInfoView)
                .a(new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            showingTrackInfo = false;
                        }
                    }
                )
                .a(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .b();
                break;

            case DIALOG_TYPE_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and removes the dialog,
                // so the next request gets a fresh dialog and a new fetch.
                progressDialog.setOnCancelListener
                    (
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackInfoItem = null;
                                    removeDialog(DIALOG_TYPE_PROGRESS);
                                }
                            }
                        }
                    );
                break;
        }

        // Ids not handled here go to the base class.
        if (dialog == null)
            dialog = super.onCreateDialog(id);

        return (dialog);
    }


    View trackInfoView;

    /**
     * Runs before every showing. For the info dialog it fills each of the five sections, hiding a
     * section's heading, rule and text when its value is empty. For the progress dialog it starts
     * the fetch for gettingTrackInfoItem, or removes the dialog when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty title shows the no-title text instead of a blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistRule = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);

                        if (artistRule != null)
                            artistRule.setVisibility(View.VISIBLE);

                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);

                        if (artistRule != null)
                            artistRule.setVisibility(View.GONE);

                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumRule = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);

                        if (albumRule != null)
                            albumRule.setVisibility(View.VISIBLE);

                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);

                        if (albumRule != null)
                            albumRule.setVisibility(View.GONE);

                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearRule = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);

                        if (yearRule != null)
                            yearRule.setVisibility(View.VISIBLE);

                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);

                        if (yearRule != null)
                            yearRule.setVisibility(View.GONE);

                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);

                        if (shoutcastRule != null)
                            shoutcastRule.setVisibility(View.VISIBLE);

                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);

                        if (shoutcastRule != null)
                            shoutcastRule.setVisibility(View.GONE);

                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);

                        if (descriptionRule != null)
                            descriptionRule.setVisibility(View.VISIBLE);

                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the dialog has laid out its
                            // content; before layout the offset would have nothing to scroll.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);

                        if (descriptionRule != null)
                            descriptionRule.setVisibility(View.GONE);

                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TYPE_PROGRESS)
        {
            final AudioItem item = gettingTrackInfoItem;
            if (item != null)
            {
                // Live streams use the metadata fetch, unless this stream already failed, in which
                // case the dialog opens at once with empty stream info.
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        gettingTrackInfoItem = item;
                        MetadataFetchTask.LoadCallback callback = new MetadataFetchTask.LoadCallback()
                        {
                            @Override
                            public void onLoaded(TrackMetadata metadata)
                            {
                                // Remember a stream that returned no usable metadata.
                                if (metadata == null || metadata == TrackMetadata.empty())
                                    lastBadHtml = item.uri;

                                // showTrackInfo treats null the same as empty metadata.
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String streamUri, int errorCode)
                            {
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{ item.uri });
                    }
                    else
                        showTrackInfo(item, TrackMetadata.empty());
                }
                else
                {
                    gettingTrackInfoItem = item;

                    // Recorded files go through Audio197508TrackInfoListener, fed by an asset task
                    // or a remote task depending on where the file lives.
                    TrackInfoListener callback = new Audio197508TrackInfoListener(this, item);

                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;

                        try
                        {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "sounds" and URI "a.mp3" open "sounds/a.mp3"; a null
                            // or empty folder uses the URI alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch is abandoned and the dialog
                            // removed; the removal is posted so it runs after this callback
                            // returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (uiHandler != null)
                                uiHandler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(DIALOG_TYPE_PROGRESS);
                                    }
                                });
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{ item.uri });
                    }
                }
            }
            else
            {
                // With no item to fetch, the progress dialog is removed on the next pass of the
                // main loop.
                if (uiHandler != null)
                    uiHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(DIALOG_TYPE_PROGRESS);
                        }
                    });
            }
        }
    }


    /**
     * The keys must match those read in onCreate. The scroll offset is read from the live view
     * only while the info dialog is showing; otherwise no offset is saved and onCreate defaults to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark again.
        retainingInstance = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }


    @Override
    protected void onDestroy()
    {
        // A fetch still running is cancelled so its callback does not post into a destroyed
        // activity, and the service reference is dropped.
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onPause()
    {
        // Stores the list position and playback state each time the screen loses focus.
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }


    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor)
    {
        // -1 means no swatch, so the controls keep their background. The title color then goes to
        // applyThemeColors, where -1 again falls back to the toolbar theme.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(titleColor);
    }


    @Override
    protected void onUserLeaveHint()
    {
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean used = false;

        switch (item.getItemId())
        {
            case R.id.share:
                String shareText = "";

                // Sharing prefers the service's now-playing text, skipping the no-track message
                // and appending the URI when the item allows it. Without a service track it uses
                // the local current item. An empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.shouldShareUri())
                    {
                        String url = currentItem.uri;

                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = getListeningToText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                used = true;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                used = true;
                break;

            // The list position is saved before the expansion replaces the playlist, so
            // refreshPlaylistView can scroll back to it.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                used = true;
                break;

            case R.id.shuffle_mode_on:
                // The shuffle entries leave used false, so the base class also receives them after
                // the mode changes.
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat entries act, and count as handled, only when a playlist exists.
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    used = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    used = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    used = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                used = true;
                break;

            default:
                break;
        }

        // Anything not marked as handled goes to the base class, and its result is returned.
        if (!used)
            // forward item so superclass can process
            used = super.onOptionsItemSelected(item);

        return (used);
    }
}
