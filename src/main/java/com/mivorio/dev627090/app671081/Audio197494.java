/*
 * Shows a fixed list of audio tracks in a RecyclerView and drives playback through a bound audio
 * service, with play, pause, previous, next, shuffle, repeat and a seek bar. The playlist is
 * either built at once from resource arrays or, when those arrays are expandable, loaded or
 * expanded by a separate playlist-manager service that answers with broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio service and registers three receivers, and
 * onStop undoes each, so the connection and receivers are live between those two calls. Track
 * context-menu entries open a track-info dialog, share a track, or set it as ringtone,
 * notification or alarm once write-settings and storage permissions are granted. Shuffle and
 * repeat choices are stored in shared preferences and read back each time they are needed.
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
import android.content.res.TypedArray;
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
 * The activity is its own click handler for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so all user input arrives in onClick, onItemClick,
 * onCreateTrackContextMenu and onContextItemSelected below.
 */
public class Audio197494 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Resource id of the fallback app label; -1 means not looked up yet. onCreate fills it once
     * from AppStrings.getLabelId, and share texts pass it to AppStrings.getAppName when no track
     * text is available.
     */
    int fallbackNameId = -1;
    private String statusText;
    /**
     * This pair remembers which sound slot (1 ringtone, 2 notification, 3 alarm, taken from the
     * context-menu group) and which playlist position the user picked while permission dialogs or
     * the write-settings screen are open. -1 in either means nothing is pending; every outcome
     * path resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Tint for active controls and text. The initial value is replaced by applyThemeColors, which
     * onCreate calls and onToolbarSwatchReady calls again; inactiveColor is derived from it there.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Set and cleared by cacheServiceConnection.
     */
    private boolean cacheConnected;
    /**
     * serviceBinding is raised before each bindService call and serviceBound when the connection
     * arrives. onStart binds only when both are false and onStop unbinds when either is true, so a
     * bind still in flight at onStop is released too and no second bind is started on top of it.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each of these flags gates both adding a context-menu entry and acting on it in
     * onContextItemSelected; shareActionEnabled decides whether the share item stays in the
     * options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    /**
     * True while the track-info dialog (id 2) should be visible; saved and restored with the
     * instance state and cleared by the dialog's button and cancel listeners.
     */
    boolean showingTrackInfo;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private MenuItem refreshItem;
    /**
     * Whether the refresh item stays in the options menu. It is set for expandable playlists and
     * kept across recreation through the saved state.
     */
    private boolean refreshActionNeeded;
    /**
     * Set when the progress spinner should show but refreshItem does not exist yet because the
     * options menu has not been created; onCreateOptionsMenu then shows the spinner, and
     * showProgressIndicator clears the flag once it succeeds.
     */
    private boolean progressPending;
    /**
     * True when the track arrays need the playlist-manager service to load or expand them instead
     * of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0 and then clears the
     * flag. onCreate resets it to false.
     */
    private boolean needsRefresh;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * URL of a live stream whose metadata lookup is not retried: onPrepareDialog shows empty
     * metadata for it instead of starting a fetch. It is volatile, so a write from another thread
     * is seen by the main thread, and it is kept across recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Contents of the track-info dialog. showTrackInfo fills them, onPrepareDialog copies them
     * into the views, and they are saved and restored so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Root view of the inflated track-info layout, created in onCreateDialog for id 2 and searched
     * by onPrepareDialog and onSaveInstanceState.
     */
    View trackInfoView;
    /**
     * Track whose info is being fetched; non-null means a lookup is running or about to start,
     * which onCreate treats like an open dialog when choosing the playlist load age.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private CacheStore cacheRequest;
    /**
     * Static, so one helper instance is shared by every instance of this activity.
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();
    private Playlist playlist;
    private int toolbarColor;
    private static boolean firstRun = true;
    private Toast toast = null;
    /**
     * Receives the bound audio service. Besides storing it, the callback reconciles the two
     * playlists: an empty service gets ours, a matching one replaces ours so the list shows the
     * service's current track, and a different one is left untouched.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; any other type makes this cast throw
            // ClassCastException.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // audioService must be assigned before this call, because updateSeekBar reads it to
            // enable the bar and read the position.
            updateSeekBar();
            // A paused service means the current time should stay put, so any blinking started by
            // the receiver is stopped.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by ours with autoplay off, so
                // binding alone does not start sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // matches decides whether both objects describe the same list; when they do,
                    // the service's instance becomes ours so current index and playback state come
                    // from one object, and the adapter is pointed at it.
                    boolean isActive = playlist.matches(servicePlaylist);
                    if (isActive) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // needsRefresh asks for playback to begin once the service is available; clearing
                // it keeps a later reconnect from starting track 0 again.
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }
            // Indicators are repainted from the stored preferences, not from the service's own
            // modes.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Connection for the cache service used by downloads, deletions, progress resets and
     * CacheSyncTask; on connect it selects the cache file named for this activity.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheConnected = true;
            cacheService.selectCache("Audio197494_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheConnected = false;
            // Any pending cache request is dropped together with the connection.
            cacheRequest = null;
        }
    };
    /**
     * Visibility to apply on the next blink tick; flipped after each tick.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Each tick shows or hides the current-time text alternately. The audio receiver starts the
     * timer in the Preparing, Stopped and Playing states and stops it in Paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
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
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Default display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared navigation helper with the key material.
     */
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up controls and list, restores saved dialog and playlist flags, then chooses how the
     * playlist is obtained: if the playlist manager is neither loading nor expanding, expandable
     * arrays are requested from the manager and plain arrays are built here; otherwise the running
     * manager job is awaited. Music volume, the content ad, display rotation and control colours
     * come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio197494_activity_title);

        // The controls are inflated from a stub; View.NO_ID leaves the inflated root with the id
        // its own layout gives it.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not cached yet; a view that is not in the layout simply
        // gets no listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler view: it is used without a null check here and in
        // several methods below. Fixed size lets the list skip relayout when only item contents
        // change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looked up once per instance; -1 marks not looked up.
        if (fallbackNameId == -1) {
            fallbackNameId = AppStrings.getLabelId(this);
        }
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote; the keys must stay identical to the ones used
        // there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // restoringTrackInfo is true when a lookup was running or the info dialog was open,
            // for example after a rotation during the lookup.
            restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is pushed back into the title view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Reset on every creation, so automatic start of track 0 is not carried over from a
        // previous instance.
        needsRefresh = false;
        // While the manager is neither loading nor expanding, this instance decides the source
        // itself. Expandable arrays are requested from the manager, whose answer arrives as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; plain arrays are turned into a
        // playlist right here and shown immediately.
        if (!Audio197494_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio197494_track_types, R.array.Audio197494_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // The max age is in milliseconds: 86400000 is 24 hours. When the info dialog is
                // open or being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // The builder gets the fixed playlist id, the four resource arrays, automatic
                // expansion, the stored shuffle and repeat modes and this class name as owner.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio197494/playlist_671081_627090_197494";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio197494_track_files,
                    R.array.Audio197494_track_titles, R.array.Audio197494_track_descriptions,
                    R.array.Audio197494_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = loadShuffleMode();
                trackBuilder.repeatMode = loadRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // A manager job is already running. On a fresh start the expandable flag is recomputed
            // because no saved state holds it; during expansion the spinner is requested, and
            // since the menu does not exist yet this only sets progressPending.
            if (savedInstanceState == null) {
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio197494_track_types, R.array.Audio197494_track_files);
            }
            if (Audio197494_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 is the same int as 0xffffffff, so applyThemeColors takes its first branch and reads
        // the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs: id 2 shows the collected track info, id 3 is an
     * indeterminate progress dialog shown while a lookup runs. Content is filled in
     * onPrepareDialog, which the framework calls before each display.
     */
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null, false);

                android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this);
                builder.a();
                builder.a(trackInfoView);
                builder.a(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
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
            case 3:
                // Cancelling stops the lookup task and removes dialog 3, so the next showDialog(3)
                // goes through onCreateDialog and onPrepareDialog again and starts a fresh lookup.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Audio197494.this.removeDialog(3);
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
     * For id 2, copies the stored track info into the dialog; for id 3, starts the lookup for
     * trackInfoItem. Because id 3 starts work here, every display of the progress dialog begins a
     * new lookup.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be shown and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView view;
                view = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    // A null or empty title is shown as the no-title string instead of leaving the
                    // field blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        view.setText(trackInfoTitle);
                    } else {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading;
                View artistLine;
                TextView artist;
                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional field follows one rule: with a non-empty value, heading, divider
                // line and text are shown; with null or empty, all three are set to GONE so no
                // empty section remains. Album, year, shoutcast and description below repeat it.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                View albumHeading;
                View albumLine;
                TextView album;
                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                View yearHeading;
                View yearLine;
                TextView year;
                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading;
                View shoutcastLine;
                TextView shoutcast;
                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading;
                View descriptionLine;
                TextView description;
                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The restored scroll offset is applied in a posted runnable, so it runs
                        // in a later pass of the view's message queue instead of during this
                        // preparation call.
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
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
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Picks one of three lookups for the selected track: a metadata fetch for live
            // streams, an asset task for bundled files and a remote task for everything else. The
            // callbacks end in showTrackInfo or an error poster.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URL equals lastBadHtml is not fetched again; its dialog opens
                    // straight away with empty metadata, which showTrackInfo turns into just the
                    // title.
                    if (differsFromLastBadHtml(item.uri)) {
                        trackInfoItem = item;
                        trackInfoTask = new MetadataFetchTask(new TrackInfoLookupCallback(this, item));
                        ((MetadataFetchTask)trackInfoTask).execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    AssetTrackInfoCallback callback = new AssetTrackInfoCallback(this, item);
                    // Assets are opened relative to the playlist folder: with folder sounds and
                    // uri a.mp3 the path is sounds/a.mp3; with a null or empty folder the uri is
                    // used unchanged.
                    if (item.isAsset()) {
                        trackInfoTask = new AssetInfoTask(callback);
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
                            ((AssetInfoTask)trackInfoTask).execute(assetFileDescriptor);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task and item are cleared and
                            // the error is posted to the handler instead of being shown from
                            // inside onPrepareDialog.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorPoster(this, item));
                            }
                        }
                    } else {
                        trackInfoTask = new RemoteTrackInfoTask(callback);
                        ((RemoteTrackInfoTask)trackInfoTask).execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // With no track selected, a poster reports that no info is available.
                handler.post(new NoTrackInfoPoster(this));
            }
        }
    }

    /**
     * Inflates the options menu, then keeps or drops the share and refresh items. refreshItem is
     * stored so the progress spinner can later be placed on it; a spinner requested before the
     * menu existed is applied here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share is forced onto the action bar with its icon; when disabled the item
        // is removed entirely.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshActionNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgressIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Marks the current shuffle and repeat choice in their submenus each time the menu is shown,
     * reading both from preferences. Any shuffle mode other than SEQUENTIAL checks the on entry.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int id;
                // The default label sits before OFF, so any other mode falls through and checks
                // the off entry.
                switch (mode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options items. retval true consumes the item; cases that set it false still act
     * first and then let the superclass see the item too.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            // The list position and state are stored before the manager rebuilds the playlist.
            case R.id.refresh:
                savePlaylistState();
                startPlaylistExpansion();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The share text is chosen in order: the service's now-playing text plus the track URI
            // when the item allows sharing it, otherwise the playlist's current item through
            // describeItem, and last the app name. For example, now-playing text Song and a
            // sharable URI give the listening_to string with Song, then a space and the URI.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder text for no track is not shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppStrings.getAppName(this, fallbackNameId));
                }
                android.content.Intent shareIntent = new android.content.Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", message);
                startActivity(shareIntent);
                break;

            // Shuffle entries return false after storing the mode; repeat entries act only with a
            // playlist and return false without one.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                retval = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retval = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    retval = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    retval = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    retval = false;
                }
                break;
            default:
                retval = false;
                break;
        }
        return retval || super.onOptionsItemSelected(item);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Releases what onStart acquired: the service binding and the three receivers, plus any
     * running cache sync task. An expandable playlist is saved first unless the manager is already
     * saving or expanding.
     */
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio197494_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Clearing the cached views makes them be looked up again; a null titleView also lets the
        // next updateSeekBar re-apply the service's now-playing text.
        titleView = null;
        seekBar = null;

        hideProgressIndicator();
    }

    /**
     * Binds the audio service and registers receivers for service, ringtone and playlist-manager
     * broadcasts. Each step runs only when not done yet, so repeated onStart calls without onStop
     * do not double-bind or double-register.
     */
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // The bind intent names SoundboardService with a start action and player type 0;
            // serviceBinding is raised before bindService so onStop can release a bind that has
            // not connected yet.
            Intent serviceIntent = new Intent("com.mivorio.dev627090.app671081.audio.action.START", null, this, SoundboardService.class);
            serviceIntent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
            serviceBinding = true;
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // State, position, now-playing text, track and error broadcasts from the audio service go
        // to one receiver, which ignores them unless our playlist is the service's active one.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app671081.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev627090.app671081.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app671081.Audio197494.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev627090.app671081.Audio197494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev627090.app671081.Audio197494.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev627090.app671081.Audio197494.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev627090.app671081.Audio197494.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Refreshes the seek bar from whatever service reference is held; with none it is only
        // disabled until the connection callback runs it again.
        updateSeekBar();
    }

    /**
     * Stops background work tied to this instance and drops the service reference; progressUpdater
     * and the receivers check it for null.
     */
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Starts the track at index: our playlist's current index is moved first, the item is looked
     * up in the adapter, and only with both an item and a service is the playlist handed over and
     * a play request with TRACK_INDEX sent. Without a binding, the same intent is also used to
     * bind.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", index);
            startService(playIntent);
            // A null titleView makes the next updateSeekBar re-read the now-playing text.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * RecyclerView reports NO_POSITION as -1, so negative positions are ignored.
     */
    @Override
    public void onItemClick(final int position) {

        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Builds the per-track menu. The group id carries the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the playlist position, which
     * onContextItemSelected decodes. An invalid position gets no entries.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {

        AudioItem item = null;

        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only when hasTelephony() returns true.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group as the action and the item id as the playlist position. Besides the groups
     * added by onCreateTrackContextMenu, groups 11 to 19 handle download, cancel, play, pause,
     * stop, progress reset and cached-file deletion.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {

        boolean retval = true;

        // -1 is not a position produced by onCreateTrackContextMenu, so such items belong to the
        // superclass.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // Groups 11 and 12 both download a downloadable, non-live track and differ only in the
            // autoplay flag, true for 11 and false for 12. Without a connected cache service the
            // request is sent as an intent instead.
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Groups 14 and 15 both start the chosen track.
            case 14: {
                playTrack(position);
                break;
            }
            case 15: {
                playTrack(position);
                break;
            }
            // The item is stored and the progress dialog opened; onPrepareDialog for id 3 then
            // starts the lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        boolean isLive = item.type.isLiveStream();
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            }
            // Sound slots first need write-settings permission and then storage permission; the
            // group number is passed on as the slot code, which later also serves as the
            // permission request code.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAccess(1, position);
                    } else {
                        requestWriteSettingsAccess(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAccess(2, position);
                    } else {
                        requestWriteSettingsAccess(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAccess(3, position);
                    } else {
                        requestWriteSettingsAccess(3, position);
                    }
                }
                break;
            }
            // Shares one track's description; a null item or missing playlist gives a toast
            // instead.
            case 4: {
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = describeItem(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppStrings.getAppName(this, fallbackNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            // Resets saved progress. For the current track of the active playlist the service also
            // seeks to 0; otherwise only the cache entry is reset, which needs the cache service.
            // The list is redrawn only when something changed.
            case 18: {
                boolean refresh = false;
                if (audioService != null && playlist != null) {
                    boolean isActive = playlist.matches(audioService.getPlaylist());
                    boolean isCurrent = isActive && playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        refresh = true;
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        refresh = true;
                    }
                }
                if (refresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Stop and pause act only when the position is the current track of the playlist the
            // service is playing.
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isActive = playlist.matches(audioService.getPlaylist());
                    boolean isCurrent = isActive && playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean isActive = playlist.matches(audioService.getPlaylist());
                    boolean isCurrent = isActive && playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            // Cancelling a download needs a connected cache service; there is no intent fallback.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            default:
                retval = false;
        }

        return retval || super.onContextItemSelected(menuItem);
    }

    /**
     * Restoring is done in onCreate; this override only delegates.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Coming back from stopped, an expandable playlist is refreshed by the manager's status:
     * EXPANDED triggers a new expansion, SAVED a reload with a maximum age of 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio197494_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpansion();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The list position and playback state are written on every pause, so refreshList can later
     * scroll back.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Writes the dialog, lookup and playlist flags read back in onCreate. The scroll offset is
     * captured only while the info dialog is shown; otherwise the key is absent and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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

    /**
     * Marks that the instance is being retained across a configuration change.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request codes 1, 2 and 3 are the sound slots from requestStorageAccess; a grant sets the
     * pending track for that slot. The pending pair is reset afterwards whatever the result,
     * including for codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * rgb -1 means no swatch colour; the controls' background is then left alone but the title
     * colour is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleColor) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleColor);
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAge as the maximum age
     * in milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent refreshIntent = new Intent("com.mivorio.dev627090.app671081.Audio197494.PlaylistManager.action.LOAD", null, this, Audio197494_PlaylistManager.class);
        refreshIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197494_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(refreshIntent);
    }

    /**
     * Starts a rebuild of the playlist. A trackless playlist carrying id, modes and owner is
     * stored in the manager's static slot, the four resource array ids travel in the intent, and
     * the manager is asked to save after expanding. The spinner shows until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status arrives.
     */
    private void startPlaylistExpansion() {
        Intent expandIntent = new Intent("com.mivorio.dev627090.app671081.Audio197494.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio197494_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio197494/playlist_671081_627090_197494";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist playlistFromAssets = builder.build();
        Audio197494_PlaylistManager.setPlaylist(playlistFromAssets);
        expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID", R.array.Audio197494_track_files);
        expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio197494_track_titles);
        expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio197494_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio197494_track_types);
        expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197494_playlist.json");
        expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showProgressIndicator();
    }

    /**
     * Needs mounted external storage, a valid position and a non-live item. A ringtone is refused
     * when hasTelephony() is false. The result is reported to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type) {
        // Checks run in order: mounted storage, a playlist, a valid position, then live stream and
        // telephony; each failure shows its own toast.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeLabel = getTypeLabel(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The intent carries the item, the playlist folder and the RingtoneManager
                        // type.
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeLabel = getTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     * Listing default first does not change matching, since a switch checks every case label
     * before using default.
     */
    private String getTypeLabel(int type) {
        String typeLabel = null;
        switch (type) {
            default: throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE: typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION: typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM: typeLabel = getString(R.string.alarm_sound);
                break;
        }
        return typeLabel;
    }

    /**
     * Builds the title with the present parts of artist, album and year in parentheses,
     * comma-separated, plus the URI when the item allows sharing it. For example title Song,
     * artist A, no album and year 1999 give Song (A, 1999). With no title the URI alone is used.
     * The result is always wrapped in the listening_to string, also for a null item.
     */
    private String describeItem(AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                message += title;
                if (haveArtist || haveAlbum || haveYear) {
                    message += " (";
                    if (haveArtist) {
                        message += artist;
                        if (haveAlbum) {
                            message += ", " + album;
                        }
                        if (haveYear) {
                            message += ", " + year;
                        }
                    } else if (haveAlbum) {
                        message += album;
                        if (haveYear) {
                            message += ", " + year;
                        }
                    } else if (haveYear) {
                        message += year;
                    }
                    message += ")";
                }
                if (audioItem.shouldShareUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    message += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * A null URL counts as not different, so no fetch is started for it.
     */
    private boolean differsFromLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only with a service and a playlist that matches the service's current playlist; play
     * state, seeking and receiver updates depend on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Re-reads the seek bar view and syncs it with the service. With an active playlist and a
     * track, max is the duration and progress the position; for example duration 180000 and
     * position 45000 put the thumb at a quarter. A position or duration of -1 shows 0:00. While
     * playing, progressUpdater runs one second later. Without an active playlist the bar is
     * disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is re-read only when the cached title view was cleared, as onStop
                    // and playTrack do.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags seek, and only for the
                // active playlist; the time text follows the drag whenever a service reference
                // exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The text is also kept in statusText so onSaveInstanceState can store it and the receiver can
     * compare against it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Polls the service position once per second while it plays, rescheduling itself after each
     * run. The loop ends when playback stops, when onStop clears seekBar or when onDestroy clears
     * audioService.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        // Here seekPosition is -1.
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Called by the lookup callbacks with the fetched metadata. Task and item are cleared at once,
     * and the dialog switch is posted to the handler created with the activity, so views are
     * touched on that thread. Progress dialog 3 is removed and dialog 2 shown with the new texts.
     */
    void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            final TrackMetadata finalMetadata = metadata;
            final AudioItem finalItem = item;
            handler.post(new Runnable() {
                public void run() {
                    Audio197494.this.removeDialog(3);
                    // Empty metadata is recognised by reference to TrackMetadata.empty(); then
                    // only the item title is shown and the stream section is empty, so
                    // onPrepareDialog hides it.
                    if (finalMetadata == null || finalMetadata == TrackMetadata.empty()) {
                        trackInfoTitle = finalItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        // With a song title, the item title is followed by two line separators and
                        // the song, giving Radio, an empty line, then Song. The stream section
                        // lists online status, listeners, peak, maximum and bitrate on separate
                        // lines.
                        if (finalMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = finalItem.title + separator + separator + finalMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = finalItem.title;
                        }
                        trackInfoShoutcast = (finalMetadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator +
                        getString(R.string.metadata_current_listeners, finalMetadata.currentListeners, finalMetadata.uniqueListeners) + separator +
                        getString(R.string.metadata_peak_listeners, finalMetadata.peakListeners) + separator +
                        getString(R.string.metadata_max_listeners, finalMetadata.maxListeners) + separator +
                        getString(R.string.metadata_bitrate, finalMetadata.bitrate);
                    }
                    // These lookups give no artist, album or year, so those sections are emptied
                    // and hidden; the scroll offset restarts at 0.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(finalItem.uri);
                }
            });
        }
    }

    /**
     * One Toast object is created lazily and reused for every message; null or empty messages are
     * skipped.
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
     * The pause button shows only while playing and our playlist is active; otherwise play shows.
     * When both views exist exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and any other mode use the plain shuffle icon in the inactive colour; SHUFFLE
     * only retints the current image with activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Picks icon and tint per repeat mode; ONE_TRACK uses the single-repeat icon. In ALL_TRACKS
     * the second setColorFilter call replaces the first, so the icon ends up tinted with
     * activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to our playlist and to the service's playlist, repaints the indicator and
     * stores the name in the shared preferences read by loadShuffleMode. The service playlist is
     * reshuffled only when hasSameOrder reports that its order differs from ours.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameOrder = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously, so the following loadShuffleMode calls see the new value.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat: service, our playlist, indicator, preference,
     * then the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The playlist goes to the manager through its static slot, not through the intent; only the
     * file name travels in the intent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev627090.app671081.Audio197494.PlaylistManager.action.SAVE", null, this, Audio197494_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197494_playlist.json");
        Audio197494_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    // Carries the service's current track and playback state over to a newly loaded playlist.
    private void adoptServiceState(Playlist newPlaylist) {
        // Runs only with a service and a new playlist. When the service plays a different object
        // describing the same list, its current index is carried over, or recovered from the
        // current item when the index is -1 or points elsewhere; then the playback state is copied
        // and the service switched to the new object.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service's playlist equals our previous one, the index search is skipped
                // and only the playback state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    // A service playing an unrelated list is left alone entirely.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is used only if it still points at the item the service is
                    // playing. Otherwise the item is searched in the new list, first as an item,
                    // then by URI; if the playing track now sits at position 5, index becomes 5.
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
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL. valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The fallback chain below
     * is reached only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", MODE_PRIVATE);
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
     * Same as loadShuffleMode for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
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
     * Creates the adapter on first use or points the existing one at the current playlist, then
     * scrolls to the index saved by savePlaylistState, 0 when none. With needsRefresh set, track 0
     * starts when the service is stopped, or paused on a different playlist; && binds tighter than
     * ||, so a stopped service starts even for the same playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio197494);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (needsRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's
     * playback state name and current index, in this activity's private preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * Puts the indeterminate spinner on the refresh item, or records the request in
     * progressPending until onCreateOptionsMenu provides the item.
     */
    private void showProgressIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Removes the spinner if present and drops any pending request.
     */
    private void hideProgressIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * Sets activeColor from textColor, or from the toolbar theme's text colour when textColor is
     * 0xffffffff, which -1 also is. inactiveColor is derived from activeColor through the theme
     * when one is set, otherwise equals it. Transport buttons and time texts get activeColor;
     * shuffle and repeat start with inactiveColor until their indicators are updated.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == 0xffffffff) {
            int themeStyleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeStyleId != 0) {
                final Context themedContext = ThemeUtils.getThemedContext(this, themeStyleId);
                activeColor = ThemeUtils.getTextColor(themedContext);
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int themeStyleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeStyleId != 0) {
            final Context themedContext = ThemeUtils.getThemedContext(this, themeStyleId);
            inactiveColor = ThemeUtils.getInactiveColor(themedContext, activeColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Before Android M, true is returned without a check; from M on Settings.System.canWrite
     * decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a device reporting
     * PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second permission step. Slot and position are kept pending; without storage permission the
     * user gets either a rationale dialog first or the system request directly, with the slot code
     * as request code so onRequestPermissionsResult can map it back. With permission already
     * granted the track is set immediately.
     */
    private void requestStorageAccess(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio197494.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                // Slot codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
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
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * First permission step: after confirmation the system's write-settings screen for this
     * package opens with request code 50, handled in onActivityResult. Refusing or cancelling
     * clears the pending pair.
     */
    private void requestWriteSettingsAccess(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionsIntent.setData(Uri.parse("package:com.mivorio.dev627090.app671081"));
                                startActivityForResult(permissionsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * The callers' listeners treat BUTTON_POSITIVE as consent and any other which value, like
     * cancelling, as refusal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this);
        builder.b(message);
        builder.a(listener);
        builder.b(listener);
        builder.a(cancelListener);
        Dialog dialog = builder.b();
        dialog.show();
    }

    /**
     * Back from the write-settings screen, the result code is ignored and the permission checked
     * directly. If granted with a slot pending, the flow continues with the storage step;
     * otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    requestStorageAccess(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport and indicator clicks. Prev and next go to the service when our playlist is active;
     * otherwise they only move the local playlist's current index and redraw the list, without
     * starting playback.
     */
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                // Play hands our playlist to the service first and asks for its current index, 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", currentIndex);
                    playIntent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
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
                }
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
     * Mirrors service broadcasts into the controls. All of them are ignored while our playlist is
     * not the service's active one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistActive()) {

                // Preparing and Playing show the pause button and start blinking the time; Stopped
                // resets bar and time to zero and blanks the title unless it is the no-track text;
                // Paused stops blinking. Afterwards the list is redrawn so rows reflect the new
                // state.
                if ("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.STATE");
                    int playerTypeInt = intent.getIntExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
                    // valueOf needs the STATE extra to hold an exact PlaybackState name; a null or
                    // unknown name throws.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev627090.app671081.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no-track string. Non-empty text arriving while the
                    // service is stopped is blanked when the current title is anything but the
                    // no-track string, matching the Stopped handling above.
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev627090.app671081.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Loaded: loadedActive is computed against the previous playlist before it is
            // replaced, true when the service has no playlist or plays the old one. The loaded
            // playlist gets the stored modes, takes over the service's state, is shown and saved,
            // and becomes the service's playlist when loadedActive holds.
            if ("com.mivorio.dev627090.app671081.Audio197494.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean loadedActive = audioService == null ? false :
                    audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio197494_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptServiceState(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();
                    if (loadedActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // If the adopted state is paused, the time text stops blinking.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev627090.app671081.Audio197494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                startPlaylistExpansion();
            } else if ("com.mivorio.dev627090.app671081.Audio197494.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded: handled like a load but without saving here, since the expand request
                // already asked the manager to save; the spinner is removed even when no playlist
                // is returned.
                boolean loadedActive = audioService == null ? false :
                    audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio197494_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptServiceState(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (loadedActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideProgressIndicator();
            } else if ("com.mivorio.dev627090.app671081.Audio197494.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev627090.app671081.Audio197494.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING removes the spinner; other statuses are ignored. valueOf
                // throws for a status name that is not a constant.
                String statusCode = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideProgressIndicator();
                            break;
                        }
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
     * Background pass that reconciles cache entries with files on disk and with what the service
     * is playing, returning whether anything changed; onPostExecute then redraws the list. It
     * reaches the owning activity through the activity field, which must be assigned before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio197494 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // No playlist or no cache service means nothing to check and an unchanged result.
            boolean changed;
            if(activity.playlist == null || activity.cacheService == null)
            {
                changed = false;
            } else
            {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                // With a service, each track is checked three ways: a downloaded entry's file must
                // exist, queued entries download when auto-download is on, and the playing,
                // streaming or paused status follows the service's current track.
                if(activity.audioService != null)
                {
                    // When our playlist is not the service's, the current item is
                    // AudioItem.empty(); the status updates further down also require
                    // playlistMatches.
                    boolean playlistMatches = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if(playlistMatches)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for(int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean sameTrack = item.isSameAs(currentItem);
                            if(activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if(cacheItem.downloaded)
                                {
                                    // A downloaded entry counts as present only while caching is
                                    // enabled and its file exists; otherwise it is marked not
                                    // downloaded. With caching turned off, every downloaded entry
                                    // is reset.
                                    boolean exists = false;
                                    if(cachingEnabled)
                                        if(activity.cacheService != null && uri != null && (uri.length() > 0 && (new File(activity.cacheService.getPath(uri))).exists()))
                                            exists = true;
                                    if(!exists)
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cstate = cacheItem.state;
                                // Queued entries start downloading only with auto-download
                                // enabled; an entry marked playing or streaming that is no longer
                                // the service's current track is set to STOPPED.
                                if(queueEnabled && cstate == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.uri, false, false);
                                } else
                                if((cstate == CacheItem.CacheState.PLAYING || cstate == CacheItem.CacheState.STREAMING) && (!playlistMatches || !sameTrack))
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays, PAUSED while paused, and left as is otherwise.
                            if(playlistMatches && sameTrack)
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else
                                if(activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                        }
                    }

                } else
                {
                    // Without a service only the downloaded-file check is done.
                    changed = false;
                    int playlistSize = activity.playlist.size();
                    for(int j = 0; j < playlistSize && !isCancelled(); j++)
                    {
                        AudioItem item = activity.playlist.getItem(j);
                        if(item != null)
                        {
                            String uri = item.uri;
                            if(activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if(cacheItem.downloaded)
                                {
                                    boolean exists = false;
                                    if(cachingEnabled)
                                        if(activity.cacheService != null && uri != null && (uri.length() > 0 && (new File(activity.cacheService.getPath(uri))).exists()))
                                            exists = true;
                                    if(!exists)
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }

                }
            }
            // The flag is returned boxed, as the untyped AsyncTask result.
            return new Boolean(changed);
        }

        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; the list is redrawn only for an uncancelled pass that changed
         * something.
         */
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
