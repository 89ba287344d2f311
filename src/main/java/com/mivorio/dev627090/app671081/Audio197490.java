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
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener for PlaylistAdapter; refreshList passes this activity in all three roles when it
 * creates the adapter.
 */
public class Audio197490 extends MivorioActivity
    implements
        View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    static private boolean sFirstLaunch = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it with
     * the "material" key.
     */
    static private MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * -1 means the label resource has not been looked up yet; onCreate fills it once, and the
     * share actions use it for their fallback text.
     */
    int appNameId = -1;
    private int toolbarColor;
    /**
     * Mirrors the text last put in the track-title view, so it can be saved across restarts and
     * compared with the no_track string before the title is cleared.
     */
    private String statusText;
    /**
     * Computed in onCreate from the track type and file arrays; when true, onStop saves the
     * playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, whichever of onServiceConnected or refreshList next finds both a playlist and a
     * service starts track 0 and clears the flag; onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the dialog for
     * each one.
     */
    static private final int DIALOG_TRACK_INFO_ID = 2;
    static private final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    /**
     * Request code for the system write-settings screen, handled in onActivityResult; it differs
     * from the permission codes 1 to 3, which come back through onRequestPermissionsResult
     * instead.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These codes are passed as the permission request code and also stored in
     * pendingPermissionType, so the code returned with the permission result says which sound type
     * to set.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * -1 in either field means no sound request is pending; both request methods set them, and
     * every outcome (grant, refusal, cancel, dialog dismissal) puts them back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Each flag gates both the matching context-menu entry and its handler in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share toolbar item is pinned to the bar or
     * removed.
     */
    private boolean showShareAction = true;
    /**
     * Toggled on each tick of blinkTimer to alternate the current-time label between shown and
     * hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Text shown in the track-info dialog; it is saved and restored with the instance state so
     * onPrepareDialog can rebuild the dialog after a restart.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track-info dialog, captured in onSaveInstanceState and
     * reapplied by onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Item whose details are being fetched; set before the progress dialog is shown, cleared when
     * the info arrives or the fetch is cancelled, and parcelled into the saved state while
     * non-null.
     */
    AudioItem pendingTrack;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only by cacheConnection; while it is null, the download and delete actions send intents
     * to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when showRefreshProgress runs before the options menu has supplied refreshItem;
     * onCreateOptionsMenu then shows the spinner and the flag is cleared.
     */
    private boolean startProgressWhenReady;

    /**
     * Keeps the refresh item in the options menu; it is true for expandable playlists and survives
     * restarts through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * One Toast is reused by showToast, so quick repeated toggles replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Initial colours only; applyTheme overwrites both from the toolbar theme or the swatch text
     * colour.
     */
    private int primaryColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * Built while the activity is created, so runnables posted to it run on the UI thread;
     * showTrackInfo relies on this to update views from background task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time label, so a paused track shows a blinking time; playback
     * broadcasts and onStop stop it, and a Paused state starts it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // The flip happens after the label is set, so starting from false the first tick
                // hides the label, the second shows it, and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time label from the service position and reschedules itself one
     * second later only while the service reports playing; once playback stops, or onStop nulls
     * seekBar, it stops rescheduling.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                        seekBar.setProgress(position);
                    else
                        seekBar.setProgress(position);

                    // getPosition returns -1 when there is no position, and the label then shows
                    // "0:00" instead of a formatted time.
                    if (position != -1)
                        setCurrentTimeText(TimeFormatter.format(position));
                    else
                        setCurrentTimeText("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Starts a fresh expansion of the playlist: an empty expander carrying this activity's id,
     * modes and class name is built and placed in the manager's static slot, then the EXPAND
     * intent names the four resource arrays to read; the result comes back as a PLAYLIST_EXPANDED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197490.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio197490_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio197490/playlist_671081_627090_197490";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // The built playlist is stored in the manager's static slot before the intent is sent.
        Audio197490_PlaylistManager.setCachedPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID", R.array.Audio197490_track_files);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio197490_track_titles);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio197490_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio197490_track_types);
        // The same file name is used by loadPlaylist and savePlaylist, so all three actions work
        // on one stored playlist.
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197490_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the spinner on the refresh item, or, if the menu is not built yet, records that it
        // should appear once it is.
        showRefreshProgress();
    }

    /**
     * Builds share text for one item: the title, then any present artist, album and year in
     * parentheses, then the URI for items that should share it, all wrapped in the listening_to
     * string. For example title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)";
     * an item with no title uses its URI, and a null item formats an empty string.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            if ((item.title != null) && (item.title.length() > 0))
            {
                nowPlaying = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Parentheses appear only when at least one of the three parts is present, and
                // commas go only between parts that exist; with only a year the result is "Song
                // (2001)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlaying += " (";

                    if (hasArtist)
                    {
                        nowPlaying += artist;
                        if (hasAlbum)
                            nowPlaying += ", " + album;
                        if (hasYear)
                            nowPlaying += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        nowPlaying += album;
                        if (hasYear)
                            nowPlaying += ", " + year;
                    }
                    else if (hasYear)
                    {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                if (item.shouldShareUri())
                {
                    // Streams are shared together with their address.
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            }
            else
            {
                // Untitled items fall back to their URI, or to an empty string when that is empty
                // too.
                String browserUrl = item.uri;
                if ((browserUrl != null) && (browserUrl.length() > 0))
                    nowPlaying = item.uri;
                else
                    nowPlaying = "";
            }
        }

        // Every path, including a null item, ends here, so the listening_to template always wraps
        // the text.
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Looks the view up on first use and keeps it; a layout without the view leaves the call doing
     * nothing.
     */
    private void setCurrentTimeText(String currentTimeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTimeText);
    }

    /**
     * Cached lazily by setCurrentTimeText and also read by blinkTimer and the Stopped, Playing and
     * Preparing handlers to restore visibility.
     */
    private TextView currentTimeView;

    private void setTotalTimeText(String totalTimeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTimeText);
    }

    private TextView totalTimeView;

    /**
     * Records the text in statusText as well as showing it, so the title can be restored after a
     * restart even when the view is not found.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Set lazily by setTrackTitle; onStop and playTrackAt null it, and updateSeekBar then re-reads
     * the title from the service.
     */
    private TextView trackTitleView;

    /**
     * Only one of the two buttons is visible at a time, as decided in updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Nulled in onStop and found again by updateSeekBar, which also stops progressUpdater from
     * rescheduling while the activity is stopped.
     */
    private SeekBar seekBar;

    /**
     * Second step of setting a track as a sound. The type and index are recorded first, then,
     * without WRITE_EXTERNAL_STORAGE, either a rationale dialog or a direct permission request
     * follows, with the result arriving in onRequestPermissionsResult. When the permission is
     * already held, the type is mapped to its RingtoneManager constant and setTrackAsSound runs at
     * once.
     */
    private void requestStoragePermission(int permissionType, final int trackIndex)
    {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // True after the user has declined the permission before, in which case the
            // explanation dialog is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener alertListener =
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // Reads the field instead of the method argument because the
                                    // click arrives later; the field still holds the type recorded
                                    // when this dialog was set up unless another request has
                                    // replaced it.
                                    ActivityCompat.requestPermissions(Audio197490.this,
                                            new String[]{
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                }

                                // Any button other than the positive one clears the pending
                                // request, so a stale index cannot be used by a later result.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        alertListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        }
        else
        {
            // A type outside the three codes sets nothing, but the pending fields are still
            // cleared below.
            switch (permissionType)
            {
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * serviceBinding goes true when bindService is called and stays true until onStop, so onStart
     * does not bind a second time while a connection is pending or live.
     */
    private boolean cacheBound;
    private boolean serviceBound;
    private boolean serviceBinding;

    private AudioService audioService;

    /**
     * On connect: stores the service, refreshes the seek bar, starts the blink if this playlist is
     * paused, and reconciles playlists. An empty service playlist receives ours without autoplay;
     * a matching one replaces ours, so both sides share the same object and current index, and the
     * adapter is pointed at it. A different non-empty playlist is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // We've bound to AudioService, cast the IBinder and get
            // AudioService instance.
            ServiceBinder binder = (ServiceBinder) service;
            // The instance is taken from the binder's serviceReference field.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            AudioService.PlaybackState state = audioService.getPlaybackState();
            // A paused track on this playlist shows the blinking time at once after a rebind,
            // because onStop stopped the blinking.
            if (isPlayingThisPlaylist() && (state == AudioService.PlaybackState.Paused))
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if ((Audio197490.this.playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(Audio197490.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    Audio197490.this.playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A refresh that was waiting for the service starts playback from the first track
                // now.
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators come from the saved preferences, not from either playlist, so they agree
            // with the menu check marks.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only the bound flag is cleared here; audioService keeps its last reference until
        // onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect, stores the cache service and selects this activity's cache file; on disconnect,
     * the flag and pendingTask are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // We've bound to AudioCacheService, cast the IBinder and get
            // AudioCacheService instance.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("Audio197490_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * The activity's own playlist; after onServiceConnected or a PLAYLIST_LOADED broadcast it may
     * be the same object the service holds.
     */
    private Playlist playlist;
    private AudioCacheLoader pendingTask;

    /**
     * Asks the playlist manager to read the stored JSON file, passing the maximum age allowed; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist. A one-day age is 1000 × 60 × 60 × 24 = 86,400,000 ms.
     */
    private void loadPlaylist(long ageMilliseconds)
    {
        Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197490.PlaylistManager.action.LOAD", null,
                this, Audio197490_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197490_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);

        startService(intent);
    }

    /**
     * Puts the current playlist in the manager's static slot and sends the SAVE action for the
     * shared file name; the manager reports back with PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197490.PlaylistManager.action.SAVE", null,
                this, Audio197490_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197490_playlist.json");
        Audio197490_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of possible parent activities, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control-bar buttons by view id; null views and unknown ids are ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            final int id = view.getId();
            // Play hands the whole playlist to the service and starts it at the playlist's current
            // index, or 0 with no playlist; PLAYER_TYPE 0 matches the value used when binding in
            // onStart.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                // When the service is playing this playlist, previous is sent to the service;
                // otherwise only the local cursor moves back and the list is redrawn so the
                // highlighted row follows it.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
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
                    {
                        Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                // Same split as previous: the service advances when it owns this playlist;
                // otherwise the local cursor advances with the MANUAL reason and the list is
                // redrawn.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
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
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle has two states, so the button toggles between SEQUENTIAL and SHUFFLE and
                // shows a toast naming the new state.
                Playlist.ShuffleMode mode = loadShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step shows a toast
                // naming the new mode.
                Playlist.RepeatMode mode = loadRepeatMode();

                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The menu item id carries the track position and the group id picks the action, as set up in
     * onCreateTrackContextMenu; an id of -1 is not a track entry and goes to the superclass. Every
     * handled group returns true even when its action was skipped, for instance because a flag is
     * off or no playlist exists.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        final int index = item.getItemId();

        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            // Ringtone first needs the write-settings permission (only checked on API 23 and
            // later) and then the storage permission; both steps carry the type and index forward
            // in the pending fields.
            case 1:
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
                    }
                }

                handled = true;
                break;
            }

            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(
                            PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
                    }
                }

                handled = true;
                break;
            }

            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
                    }
                }

                handled = true;
                break;
            }

            // Shares the chosen track through ACTION_SEND as plain text; missing playlist or item
            // only shows a toast and no share sheet opens.
            case 4:
            {
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(index);
                        if (track != null)
                        {
                            String nowPlaying = formatNowPlaying(track);
                            // An empty share text falls back to "listening to" followed by the app
                            // name.
                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(R.string.listening_to,
                                    AppStrings.getAppName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }

                handled = true;
                break;
            }

            // Track info only records the item and shows the progress dialog; onPrepareDialog for
            // that dialog starts the actual fetch.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingTrack = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                }

                handled = true;
                break;
            }

            // Group 11 downloads with autoplay requested and group 12 without it; live streams and
            // items that are not downloadable are skipped, and without a connected cache service
            // the same request goes out as a DOWNLOAD intent.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(track.uri, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }

                handled = true;
                break;
            }

            case 12:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(track.uri, false, false);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                handled = true;
                break;
            }

            // Cancelling needs the connected cache service; unlike download and delete there is no
            // intent fallback.
            case 13:
            {
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem track = playlist.getItem(index);
                    if (track != null)
                        audioCacheService.cancelDownload(track.uri);
                }

                handled = true;
                break;
            }

            // Groups 14 and 15 both start playback of the chosen track.
            case 14:
            {
                playTrackAt(index);
                handled = true;
                break;
            }

            case 15:
            {
                playTrackAt(index);
                handled = true;
                break;
            }

            // Pause acts only when the chosen row is the current track of the playlist the service
            // is playing; autoplay is turned off before the pause is sent.
            case 16:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean playing = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        playing = true;
                    }

                    if (playing)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                    }
                }

                handled = true;
                break;
            }

            // Stop follows the same rule as pause: only the service's current track on this
            // playlist is stopped.
            case 17:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean playing = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        playing = true;
                    }

                    if (playing)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                    }
                }

                handled = true;
                break;
            }

            // Rewind seeks the service to 0 when the row is playing and also resets its cached
            // progress; for any other row only the cached progress is reset, which needs the cache
            // service, and the list is redrawn whenever something changed.
            case 18:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean playing = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        playing = true;
                    }

                    boolean update = false;
                    if (playing)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        update = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        update = true;
                    }

                    if (update)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                handled = true;
                break;
            }

            // Deletes the cached copy of the track, directly when the cache service is connected
            // or through a DELETE intent otherwise.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if (track != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(track.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }

                handled = true;
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the long-press menu for a valid row: the item id of every entry is the row position,
     * and the group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) tells
     * onContextItemSelected what to do. The ringtone entry also needs telephony, and the info
     * entry appears only when the item exists.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other tap plays that
     * track.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0)
            playTrackAt(position);
    }

    /**
     * Return from the system write-settings screen: if writing is now allowed and a request is
     * pending, the storage-permission step continues with the stored type and index; otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Set-up order matters: the controls stub must be inflated before the buttons and views are
     * looked up, and any saved state is restored before the playlist source is chosen, because
     * showingTrackInfo and pendingTrack decide the cache age passed to loadPlaylist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio197490_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // Swaps the stub's layout for the controls layout before inflating it.
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout instead of taking
            // one from the stub.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation gives no view, the stub is hidden instead.
            View inflatedView = viewStub.inflate();
            if (inflatedView == null)
                viewStub.setVisibility(View.GONE);
        }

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

        ImageButton shuffleIndicator = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton)
                findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The recycler view is assumed present in this layout; later code reads
        // recyclerView.getAdapter() without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = AppStrings.getLabelId(this);
        }

        // True when track info was showing or being fetched before a restart.
        boolean trackInfoRequested = false;

        // Restores dialog, title and menu state written by onSaveInstanceState; the
        // trackInfoRequested flag is set when a fetch or an open dialog existed before the
        // restart.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoRequested = (pendingTrack != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // When the manager is not already loading, an expandable playlist is requested from the
        // stored file, and a fixed playlist is built at once from the four resource arrays and
        // shown.
        if (!Audio197490_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio197490_track_types, R.array.Audio197490_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A normal start allows a stored playlist up to one day old (86,400,000 ms); when
                // track info was open or pending, 0 is passed instead.
                long maxAgeMilliseconds = (!showingTrackInfo && !trackInfoRequested) ? 1000L * 60 * 60 * 24 : 0;
                loadPlaylist(maxAgeMilliseconds);
            }
            else
            {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Audio197490/playlist_671081_627090_197490";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.addTracks(this,
                    R.array.Audio197490_track_files, R.array.Audio197490_track_titles,
                    R.array.Audio197490_track_descriptions, R.array.Audio197490_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = loadShuffleMode();
                loadedExpander.repeatMode = loadRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();

                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio197490_track_types, R.array.Audio197490_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already in progress shows the spinner again after a restart.
            if (Audio197490_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 tells applyTheme to take the colours from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Cancels any running metadata fetch and drops the references to the pending track and the
     * service.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrack = null;

        audioService = null;
    }

    /**
     * Saves the list position, playback state and current track every time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate reads back; the scroll offset is captured only while the info
     * dialog is showing, so otherwise the restored offset defaults to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null)
            {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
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

    /**
     * Binds to the player service once per start, guarded by both flags, and registers each
     * receiver only if it is null, so repeated starts do not register twice; onStop undoes each
     * step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // PLAYER_TYPE 0 travel with the binding intent.
            Intent intent = new Intent("com.mivorio.dev627090.app671081.audio.action.START", null,
                    this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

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
                registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev627090.app671081.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.Audio197490.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app671081.Audio197490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app671081.Audio197490.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app671081.Audio197490.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app671081.Audio197490.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Brings the seek bar up to date straight away, even if the service is not connected yet.
        updateSeekBar();
    }

    /**
     * Saves the playlist when expandable, cancels the cache sync, unbinds, unregisters all three
     * receivers, stops the blink with the time left visible, drops cached views and hides the
     * spinner; onStart rebuilds what is needed.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving it.
        if (playlistExpandable)
        {
            // Skips saving while the manager reports a save already running.
            if (!Audio197490_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A connected or pending binding is unbound, and both flags are reset so onStart binds
        // again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // onServiceConnected starts the blink again after a restart if still paused.
        if (blinkTimer != null)
            blinkTimer.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
        // With trackTitleView null, the next updateSeekBar call re-reads the title from the
        // service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A swatch of -1 means no swatch, so the controls keep their background; the text colour goes
     * to applyTheme, where -1 again selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(toolbarColor);
        }

        applyTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the row saved as "listIndex" by savePlaylistState (0 if none).
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio197490));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                int firstIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(firstIndex);
            }

            // A playlist refresh is pending; start playing the first item
            // if the service is stopped, or paused on another playlist.
            if (refreshPending && (playlist != null) && (audioService != null))
            {
                // Playback starts from the first row only when the service is stopped, or is
                // paused on a different playlist; either way the pending flag is cleared.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared audio preferences, defaulting to OFF. Enum.valueOf never
     * returns null, so the fallback chain below runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        // Load the saved repeat mode.
        SharedPreferences preferences = getSharedPreferences(
            "com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(
                preferences.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Pushes the mode to the service and to the local playlist, updates the indicator, and stores
     * it with a synchronous commit; a null or empty status text skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences(
            "com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((statusText != null) && (statusText.length() > 0))
            showToast(statusText);
    }

    /**
     * Same pattern as loadRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        // Load the saved shuffle mode.
        SharedPreferences preferences = getSharedPreferences(
            "com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(
                preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to both playlists and reshuffles each when SHUFFLE is chosen; the service's
     * playlist is not reshuffled if its order already equals ours, which is the case when both
     * fields hold the same object that was just shuffled above. The mode is then shown and stored.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffle = true;
                if (playlist != null)
                    shuffle = !servicePlaylist.hasSameOrder(playlist);
                if (shuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getSharedPreferences(
            "com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((statusText != null) && (statusText.length() > 0))
            showToast(statusText);
    }

    /**
     * Sets the current index, finds the row's item through the adapter, and, if both the item and
     * the service exist, hands the whole playlist to the service and sends play for that index. If
     * the service is not bound, it binds with the same play intent; otherwise the seek bar is
     * refreshed now.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ?
            adapter.getItem(index) : null;
        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces updateSeekBar to refresh the title for the new track.
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    // Hands a playlist that was loaded or expanded over to the service,
    // keeping the service's current track where possible.
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Keeps the service's current track when a loaded or expanded playlist arrives. If the
        // service holds a playlist that is neither ours nor a match for the new one, the method
        // returns without touching the service. Otherwise the service's index is reused when it
        // still points at the service's current item; if not, the item is searched for in the new
        // playlist by identity and then by URI, and the playback state is copied.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureLoaded();
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    int position = servicePlaylist.getCurrentIndex();
                    // For example, index 3 is kept when item 3 of the service playlist is the
                    // service's current item; if it is not, or the index is -1, the current item
                    // is looked up, and a -1 from both searches leaves the new playlist's index
                    // unchanged.
                    if ((position == -1) || !AudioItem.areSame(servicePlaylist.getItem(position),
                        audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1)
                                position = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            position = -1;
                    }
                    if (newPlaylist.isValidIndex(position))
                        newPlaylist.setCurrentIndex(position);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True while the track-info dialog is open; its button and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * Compared with a stream URI by isNewBadHtml; marked volatile because background task
     * callbacks may run on another thread.
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
     * scroll view.
     */
    private View trackInfoView;

    /**
     * May be called from background-task listeners, so it clears the task references immediately
     * and posts the view work to the UI handler: the progress dialog is removed, title and
     * listener stats are built from the metadata, the other fields are reset, and the info dialog
     * is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        metadataTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                    // The empty metadata is recognised by identity with TrackMetadata.empty(),
                    // which callers pass when no details are available.
                    if ((metadata != null) && (metadata != TrackMetadata.empty()))
                    {
                        final String eol = System.getProperty("line.separator");
                        String shoutcastInfo;

                        // A known song title goes under the item title after a blank line, using
                        // the platform line separator.
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Each stat line is built from a formatted string resource and separated
                        // by the platform line separator.
                        shoutcastInfo = (metadata.online != 0) ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline);
                        shoutcastInfo += eol;
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners);
                        shoutcastInfo += eol;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners);
                        shoutcastInfo += eol;
                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                            metadata.maxListeners);
                        shoutcastInfo += eol;
                        shoutcastInfo += getString(R.string.metadata_bitrate,
                            metadata.bitrate);

                        trackInfoShoutcast = shoutcastInfo;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Creates the two dialogs on first showDialog: the info dialog wraps the inflated
     * trackInfoView, and both of its listeners clear showingTrackInfo; the progress dialog is
     * indeterminate and can be cancelled.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO_ID:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.c.a builder =
                    new android.support.v7.app.c.a(this)
                    .a().a(trackInfoView);
                builder.a(new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        showingTrackInfo = false;
                    }
                });
                builder.a(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.b();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO_ID:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch, clears the pending track and removes the
                // dialog, so the next showDialog builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs before every display, including after a restart. The info dialog writes each stored
     * text into its field and hides that field's heading, line and text when the value is empty;
     * the progress dialog starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        AudioItem item;

        switch (id)
        {
            case DIALOG_TRACK_INFO_ID:
            {
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView textView;
                        int fieldVisibility = View.VISIBLE;
                        View heading;
                        View line;

                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null)
                        {
                            // A missing title still shows a line, using the track_has_no_title
                            // text.
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            {
                                textView.setText(trackInfoTitle);
                            }
                            else
                            {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                        {
                            if (heading != null) heading.setVisibility(fieldVisibility);
                            if (line != null) line.setVisibility(fieldVisibility);
                            if (textView != null)
                            {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(fieldVisibility);
                            }
                        }
                        else
                        {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                        {
                            if (heading != null) heading.setVisibility(fieldVisibility);
                            if (line != null) line.setVisibility(fieldVisibility);
                            if (textView != null)
                            {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(fieldVisibility);
                            }
                        }
                        else
                        {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                        {
                            if (heading != null) heading.setVisibility(fieldVisibility);
                            if (line != null) line.setVisibility(fieldVisibility);
                            if (textView != null)
                            {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(fieldVisibility);
                            }
                        }
                        else
                        {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                        {
                            if (heading != null) heading.setVisibility(fieldVisibility);
                            if (line != null) line.setVisibility(fieldVisibility);
                            if (textView != null)
                            {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(fieldVisibility);
                            }
                        }
                        else
                        {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                        {
                            if (heading != null) heading.setVisibility(fieldVisibility);
                            if (line != null) line.setVisibility(fieldVisibility);
                            if (textView != null)
                            {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(fieldVisibility);

                                final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    // Scrolling is posted so it runs after the dialog has laid out
                                    // its text; before layout the scroll view could not reach the
                                    // saved offset.
                                    scrollView.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                    );
                                }
                            }
                        }
                        else
                        {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            // Chooses how details are fetched: a live stream whose URI differs from lastBadHtml
            // gets a metadata fetch, and a matching URI shows the dialog with empty metadata; an
            // asset is read through its file descriptor; anything else is read remotely. Each
            // running task is kept in metadataTask so it can be cancelled.
            case DIALOG_GETTING_TRACK_INFO_ID:
                item = pendingTrack;

                if (item != null)
                {
                    final AudioItem itemRef = item;

                    if (item.type.isLiveStream())
                    {
                        if (isNewBadHtml(item.uri))
                        {
                            pendingTrack = item;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new AudioLookupListener(this, itemRef));
                            metadataTask = fetchTask;
                            fetchTask.execute(
                                new String[]{ item.uri });
                        }
                        else
                        {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrack = item;
                        TrackInfoListener readerHandler = new TrackInfoLoadListener(this, itemRef);

                        if (item.isAsset())
                        {
                            AssetInfoTask afdTask = new AssetInfoTask(readerHandler);
                            metadataTask = afdTask;

                            try
                            {
                                String filename = item.uri;

                                AssetFileDescriptor afd;
                                // Assets sit under the playlist's folder when one is set, giving
                                // paths such as "folder/track.mp3"; otherwise the URI is the asset
                                // path itself.
                                if ((playlist != null) && (playlist.folder != null) &&
                                    !"".equals(playlist.folder))
                                {
                                    afd = getAssets().openFd(playlist.folder +
                                        "/" + filename);
                                }
                                else
                                    afd = getAssets().openFd(filename);

                                afdTask.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;
                                if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            showTrackInfo(itemRef, TrackMetadata.empty());
                                        }
                                    });
                            }
                        }
                        else
                        {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(readerHandler);
                            metadataTask = remoteTask;
                            remoteTask.execute(new String[]{ item.uri });
                        }
                    }
                }
                else if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    });
                }

                break;
        }
    }

    /**
     * The fetch currently running, if any; onDestroy and the progress dialog's cancel listener
     * cancel it.
     */
    TrackInfoTask metadataTask;

    /**
     * Pins or removes the share item, and keeps the refresh item only for expandable playlists; a
     * spinner requested before the menu existed is shown now that refreshItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // Share prefers the service's now-playing text unless it is empty or the no_track
        // placeholder, then adds the URI for streams that should share it; with no track in the
        // service, the playlist's current item is formatted instead, and the app name is the last
        // fallback.
        switch (item.getItemId())
        {
            case R.id.share:
            {
                String nowPlaying = "";
                if ((audioService != null) && audioService.hasTrack())
                {
                    String nowListeningTo = audioService.getNowPlayingText();
                    if ((nowListeningTo != null) && (nowListeningTo.length() > 0) &&
                        !nowListeningTo.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, nowListeningTo);
                    }

                    AudioItem liveItem = audioService.getCurrentItem();
                    if ((liveItem != null) && liveItem.shouldShareUri())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += liveItem.uri;
                    }
                }
                else
                {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        AudioItem track = playlist.getCurrentItem();
                        nowPlaying = formatNowPlaying(track);
                    }
                }
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to,
                        AppStrings.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));

                handled = true;
                break;
            }

            // Saves the list position before expanding, so the list can be scrolled back to it
            // when the new playlist arrives.
            case R.id.refresh:
            {
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            }

            // The shuffle items leave handled false, so super.onOptionsItemSelected is also called
            // for them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items act only when a playlist exists; with none, the selection goes on
            // to the superclass.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Moves the check mark in each submenu to the entry matching the saved mode; an unexpected
     * repeat mode checks the OFF entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the menu items that match the saved shuffle and repeat modes.

        Playlist.ShuffleMode mode;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                mode = loadShuffleMode();
                int groupId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(groupId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        Playlist.RepeatMode repeatMode;
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                repeatMode = loadRepeatMode();
                int groupId;
                switch (repeatMode)
                {
                    case OFF:
                        groupId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        groupId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        groupId = R.id.repeat_mode_all;
                        break;
                    default:
                        groupId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(groupId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type recorded when the permission was requested, and the sound
     * is set only when the first result is granted. The default case sits between the others,
     * which does not change matching, and the pending fields are cleared after every code.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed: an EXPANDED status re-runs the expansion, a SAVED
     * status reloads the file with a one-day age limit, and any other status leaves the current
     * list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio197490_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMilliseconds = 1000L * 60 * 60 * 24;
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

    /**
     * Supplies the activity's layout to the superclass's content-view hook.
     */
    @Override protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Broadcast receivers.
     */

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is ignored unless the service is playing this activity's playlist, so
         * another screen's playback does not change these controls. A state change updates
         * buttons, blink and seek bar and then redraws the list.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
                // The state travels as its enum name in the STATE extra.
                AudioService.PlaybackState state =  AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // While a track is preparing, the pause button shows, the blink stops with the
                    // time visible, and position resets to 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Blanks the title on stop, unless it already shows the no_track text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }

                    case Playing:
                    {
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }

                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates from the service move the seek bar and the time label together.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev627090.app671081.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes no_track; a non-empty text arriving while the service is
                // stopped blanks the title instead, unless it already reads no_track.
                String title = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.NOW_PLAYING_TEXT");
                if ((title == null) || (title.length() == 0))
                {
                    title = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped)
                        {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                                title = "";
                        }
                    }
                }

                setTrackTitle(title);
            }
            else if ("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev627090.app671081.broadcast.ERROR".equals(action))
            {
                // Errors from the service are shown in the title area when a message is supplied.
                String statusMessage = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.ERROR_MESSAGE");
                if (statusMessage != null)
                    setTrackTitle(statusMessage);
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

    /**
     * Background pass that reconciles cache records with the files on disk and with playback, and
     * returns whether any record changed so onPostExecute can redraw the list. The activity field
     * must be set before execute, because doInBackground reads everything through it. Both loops
     * check isCancelled on each item, so onStop's cancel ends the pass early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio197490 activity;

        @Override
        protected final Object doInBackground(final Object[] args)
        {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean doPreCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean audioServiceIsPlaying =
                        activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item for the comparisons below.
                    AudioItem currentItem = audioServiceIsPlaying ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();

                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String filename = audioItem.uri;
                            boolean audioItemIsCurrentItem = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(filename))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                if (cacheItem.downloaded)
                                {
                                    // A downloaded mark is cleared when caching is off, the name
                                    // is empty, or the cached file no longer exists at the
                                    // service's path.
                                    if (!cacheEnabled || (activity.audioCacheService == null) ||
                                            (filename == null) || (filename.length() == 0) ||
                                            !new File(activity.audioCacheService.getPath(
                                                filename)).exists())
                                    {
                                        activity.audioCacheService.setDownloaded(filename, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable tracks that are not
                                // live streams are started without autoplay.
                                if (doPreCache && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else
                                {
                                    // A PLAYING or STREAMING mark on anything except the service's
                                    // current item of this playlist is reset to STOPPED.
                                    if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING))
                                    {
                                        if (!audioServiceIsPlaying || !audioItemIsCurrentItem)
                                        {
                                            activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The service's current item is marked STREAMING or PLAYING while
                            // playing, or PAUSED when paused; a stopped service leaves its mark
                            // unchanged.
                            if (audioServiceIsPlaying && audioItemIsCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int itemCount = activity.playlist.size();

                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String filename = audioItem.uri;

                            if (activity.audioCacheService.hasItem(filename))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                if (cacheItem.downloaded)
                                {
                                    if (!cacheEnabled || (activity.audioCacheService == null) ||
                                        (filename == null) || (filename.length() == 0) ||
                                        !new File(activity.audioCacheService.getPath(
                                            filename)).exists())
                                    {
                                        activity.audioCacheService.setDownloaded(filename, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            boolean updateList = (Boolean) result;
            // A cancelled pass, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && updateList)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Takes playlists produced by the manager. LOADED and EXPANDED both adopt the cached playlist
     * with the saved modes, pass it to the service, and redraw the list; LOADED also saves it and
     * restarts the blink for a paused track, while EXPANDED hides the spinner. NOT_LOADED starts
     * an expansion, and an ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev627090.app671081.Audio197490.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean adoptPlaylist = true;
                // Worked out before the playlist is replaced: the service takes the new playlist
                // only if it exists and either has none or holds one matching the old local
                // playlist.
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
                {
                    adoptPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio197490_PlaylistManager.getCachedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded playlist is written back to the file straight away.
                    savePlaylist();

                    // audioService is non-null here because adoptPlaylist is false whenever it is
                    // null.
                    if (adoptPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if ((audioService != null) && isPlayingThisPlaylist())
                    {
                        AudioService.PlaybackState state =
                            audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev627090.app671081.Audio197490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev627090.app671081.Audio197490.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean adoptPlaylist = true;
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
                {
                    adoptPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio197490_PlaylistManager.getCachedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (adoptPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.mivorio.dev627090.app671081.Audio197490.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev627090.app671081.Audio197490.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status travels as an enum name; only ERROR_EXPANDING gets handling.
                String errorStatus = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS");
                if (errorStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                ;
            }
            else if ("com.mivorio.dev627090.app671081.SetRingtoneService.ERROR".equals(action))
            {
                ;
            }
        }
    }

    private int lastRotation = -1;

    /**
     * Before API 23, apps need no runtime grant to write system settings, so true is returned.
     */
    private boolean canWriteSettings()
    {
        final boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        else
            canWriteSettings = true;
        return canWriteSettings;
    }

    /**
     * A device without a radio reports PHONE_TYPE_NONE; a missing TelephonyManager is counted as
     * having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(
        Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * First step of setting a sound on API 23 and later: the type and index are recorded and a
     * confirmation is shown. The positive button opens the system write-settings screen for this
     * package, and onActivityResult continues with REQUEST_WRITE_SETTINGS; any other button or a
     * cancel drops the request.
     */
    private void requestWriteSettingsPermission(int permissionType, final int trackIndex)
    {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener alertListener =
            new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev627090.app671081"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            alertListener, cancelListener);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony for ringtones. Each failure shows its own toast; otherwise the item,
     * the playlist folder and the type go to SetRingtoneService, whose outcome is broadcast to
     * SetRingtoneReceiver.
     */
    private void setTrackAsSound(int trackIndex, int soundType)
    {
        int msgResId = -1;

        if (!Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState()))
        {
            msgResId = R.string.unable_to_set_no_external_storage;
            // The storage and live-stream messages include the sound type's name, such as the
            // ringtone string.
            Toast.makeText(this, getString(msgResId,
                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
        else
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                    playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        msgResId = R.string.unable_to_set_live_stream;
                        Toast.makeText(this, getString(msgResId,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE))
                        {
                            msgResId = R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText(this, msgResId,
                                Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    msgResId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, msgResId, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                msgResId = R.string.error_no_playlist;
                Toast.makeText(this, msgResId, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws for any other value; the callers
     * in this class pass only the three sound types.
     */
    private String getSoundTypeName(int soundType)
    {
        final String name;
        switch (soundType)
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    /**
     * Empty or null messages are ignored; otherwise the single reused toast gets the new text and
     * is shown.
     */
    private void showToast(String msg)
    {
        if ((msg != null) && (msg.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Central test for whether the service's playlist matches this activity's; the broadcast
     * receiver, controls and seek bar all use it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) &&
            playlist.matches(audioService.getPlaylist());
    }

    /**
     * The pause button shows only when the caller says playing and the service owns this playlist;
     * for example, playing another screen's playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean visible)
    {
        boolean isPlaying = visible && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Sequential shows the shuffle icon in the inactive tint; shuffle only changes the tint to the
     * primary colour and keeps the current image.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                {
                    button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF uses the repeat icon in the inactive tint, ONE_TRACK switches to the repeat-one icon,
     * and ALL_TRACKS keeps the repeat icon but tints it with the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * True for any non-null URI that differs from lastBadHtml; a null URI gives false.
     */
    private boolean isNewBadHtml(String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Picks the primary colour from the toolbar theme's text colour when textColor is -1, or uses
     * the given colour, then derives an inactive tint from it when a toolbar theme exists. Primary
     * goes to play, pause, previous, next and the text labels; the tint goes to the shuffle and
     * repeat indicators, which updateShuffleIndicator and updateRepeatIndicator later re-tint by
     * mode.
     */
    private void applyTheme(int textColor)
    {
        if (textColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                primaryColor = ThemeUtils.getTextColor(themedContext);
            }
        }
        else
        {
            primaryColor = textColor;
        }
        tintColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            tintColor = ThemeUtils.getInactiveColor(themedContext, primaryColor);
        }

        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null)
        {
            playButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null)
        {
            pauseButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null)
        {
            trackTitleText.setTextColor(primaryColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(primaryColor);
        }

        ImageView buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null)
        {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null)
        {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null)
        {
            buttonView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null)
        {
            buttonView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * Shows a confirmation with the message and listeners given; the click listeners passed in by
     * both request methods switch on the which argument to tell the buttons apart.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.c.a builder =
            new android.support.v7.app.c.a(this);
        builder.b(message).a(listener)
            .b(listener)
            .a(cancelListener)
            .b().show();
    }

    /**
     * Without the menu item yet, the request is remembered in startProgressWhenReady so
     * onCreateOptionsMenu can show the spinner later.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem,
                R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Clears any deferred request too, so a spinner hidden early does not reappear when the menu
     * is built.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call and enables it only while the service plays this
     * playlist. With a track, it sets the maximum and position from the service, writes both time
     * labels (-1 shows as 0:00) and starts progressUpdater if playing. A listener then seeks the
     * service only for user drags on this playlist.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed only after onStop or playTrackAt has nulled the
                    // cached view, so ordinary updates leave the shown title alone.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();

                    if (position != -1)
                        seekBar.setProgress(position);
                    else
                        seekBar.setProgress(0);

                    if (position != -1)
                        setCurrentTimeText(TimeFormatter.format(position));
                    else
                        setCurrentTimeText("0:00");

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Stores the first fully visible row as "listIndex" (NO_POSITION becomes 0), plus the playback
     * state name and current index when a playlist exists, using a synchronous commit; refreshList
     * reads "listIndex" back.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) firstIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
}
