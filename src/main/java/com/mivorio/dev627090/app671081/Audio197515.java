/*
 * Shows one playlist of audio tracks in a list with a transport bar (play, pause, previous, next,
 * shuffle, repeat, seek bar) and drives playback through a bound audio service. onStart binds the
 * service and registers three receivers. Broadcasts from the service keep the seek bar, title and
 * buttons current. Broadcasts from the playlist manager replace the shown playlist with a loaded
 * or expanded one and hand it to the service. The shown playlist and the service's playlist are
 * compared with matches, so most transport actions reach the service only while it is playing this
 * list. Shuffle and repeat modes live in shared preferences, and long-press entries set system
 * sounds, share, show track info or act on cached copies.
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
import android.support.v4.content.ContextCompat;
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

public class Audio197515 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * Shared by all instances of this screen; isParentReachable asks it whether the "material"
     * parent can be reached from here.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Last toolbar color from onToolbarSwatchReady, painted as the background of the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state and restored in onCreate
     * so the title survives recreation, and it is compared with the no_track string before the
     * title is blanked.
     */
    private String statusText;
    /**
     * Set from the binder in playbackConnection and cleared in onDestroy; each use in this class
     * checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. While it is null, download and delete requests fall back to starting
     * the cache service with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so a sync still running cannot redraw a stopped screen.
     */
    private Audio197515.CacheSyncTask cacheTask;
    /**
     * Inflated once by onCreateDialog(2) and refilled by each onPrepareDialog(2);
     * onSaveInstanceState also reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is saved with the instance state, reset
     * to 0 whenever new info is shown and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These six strings are written by fillTrackInfo, saved and restored through the Bundle, and
     * rendered by onPrepareDialog(2), where each empty or null one hides its heading, rule and
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as a Parcelable
     * so a recreated activity reopens the fetch, and cleared by showTrackInfo or by cancelling the
     * progress dialog.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch. Cancelling the progress dialog or destroying the activity cancels it;
     * showTrackInfo just drops the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml. A live stream whose uri equals this value skips the metadata fetch
     * and shows empty metadata. Declared volatile, so a write on any thread is seen by the others.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays must be expanded by the playlist manager. The playlist
     * is then loaded, saved and refreshed through that service instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0 and then clears the
     * flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item while the menu holds it; startProgress and stopProgress swap its
     * action view between a spinner and nothing.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a startProgress call made before refreshMenuItem existed, so onCreateOptionsMenu can
     * show the spinner later; also saved across recreation.
     */
    private boolean progressStarted;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open. It is saved so the dialog returns
     * after recreation, and both dialog listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by this screen. It can be a different object from the service's playlist, and
     * the two are related through matches.
     */
    private Playlist playlist;
    private AudioCacheLoader cacheLoader;
    /**
     * Views below are looked up lazily. seekBar and trackTitleView are cleared in onStop so the
     * next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate looks it up; used to build the fallback share text from the app name.
     */
    int appLabelId = -1;
    /**
     * Both fields are -1 when no request is pending. Otherwise they hold the sound kind (1
     * ringtone, 2 notification, 3 alarm) and the playlist position across the write-settings and
     * storage-permission round trips, and each path resets them to -1 when it finishes or is
     * declined.
     */
    private int permissionRequestCode = -1;
    private int permissionItemPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both tints are replaced by applyThemeColors in onCreate and again when the toolbar swatch
     * arrives.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, which stops duplicate bindings while one is
     * still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which long-press entries are added and whether their selections are acted
     * on.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Flipped by each blink tick; it decides whether the next tick shows or hides the current
     * time.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it, where
     * dialogs can be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Runs when the playback service connects and reconciles the two playlists before any control
     * uses the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; its serviceReference yields the service
            // instance, and any other binder type fails the cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused on this playlist makes the elapsed time blink
            // straight away, as a Paused broadcast would.
            if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                // If the service holds a non-empty playlist that matches ours, its instance is
                // adopted so both sides share one object and one current index. If it holds none
                // or an empty one, ours is given to it. A non-empty playlist that does not match
                // is left alone.
                Playlist playPlaylist = audioService.getPlaylist();
                if (playPlaylist != null && playPlaylist.size() != 0) {
                    if (playlist.matches(playPlaylist)) {
                        playlist = playPlaylist;
                        // startIndex is reset to 0 and auto-play is turned off so that handing
                        // over a playlist does not start playback by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh that asked for playback before the service was connected starts track
                // 0 now.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Icons are drawn from the stored modes, which can differ from the modes of the
            // adopted playlist.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * When the cache service connects, it keeps the instance and loads this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.loadCache("Audio197515_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The loader is dropped so a later connection starts fresh.
            cacheLoader = null;
        }
    };
    /**
     * Each tick toggles the elapsed time between visible and invisible; stopBlinking stops the
     * timer and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio197515.this.currentTimeView != null) {
                if (blinkOn) {
                    Audio197515.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio197515.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }

        }
    });
    /**
     * Polls the service once a second. It posts itself again only while the service is playing, so
     * polling stops on its own after pause or stop until updateSeekBar posts it again.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar is given -1 as is and
                    // the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Audio197515.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        Audio197515.this.setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio197515.this.seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for one item. A titled item gets its artist, album and year
     * in parentheses, in that order and only those that are non-empty. For example, title "Song",
     * artist "A" and year "1999" with no album give "Song (A, 1999)".
     */
    private String trackLabel(AudioItem item) {
        String label;
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String text = label + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }

                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }

                    label = text + ")";
                }

                // Items that ask for their uri to be shared get it appended after a space.
                if (item.shouldShareUri()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                } else {
                    label = "";
                }
            }
        } else {
            label = "";
        }

        return this.getString(R.string.listening_to, label);
    }

    /**
     * Sets the fields rendered by dialog 2. The metadata check is by reference against what
     * TrackMetadata.empty() returns.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // A known song title goes below the item title after a blank line, giving "Station",
            // empty line, "Song".
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            // Online status, listeners, peak, maximum and bitrate each get their own line.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so those sections of the dialog stay hidden.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description is taken from the item whatever the metadata holds.
        this.trackInfoDescription = item.description;
    }

    /**
     * Called when an info fetch finishes, or directly when no fetch is needed. Task and pending
     * item are cleared first so a later save or cancel does not act on a finished fetch.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The posted work removes progress dialog 3, fills the fields, resets the
                    // scroll and shows dialog 2, which onPrepareDialog then renders.
                    Audio197515.this.removeDialog(3);
                    Audio197515.this.fillTrackInfo(item, metadata);
                    Audio197515.this.trackInfoScrollY = 0;
                    Audio197515.this.showingTrackInfo = true;
                    Audio197515.this.showDialog(2);
                    Audio197515.this.isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String uri) {
        // A null uri is never new. While lastBadHtml is null, any non-null uri counts as new.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String uri) {
        // Needs a connected cache service and a non-empty uri, and then checks that the file
        // exists at the cache path. Any other case returns false.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    // Points the service at the given playlist, keeping the track the service is already on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless a service is connected and a playlist is given. When the service has
        // no playlist yet, the new one is installed without any index or state work.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureLoaded();
                // When the service's playlist is not equal to this screen's playlist, it must at
                // least match the new one; if it does not, the method returns and the service
                // keeps what it has.
                if (!current.equals(this.playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if the item there is the item the
                    // service is playing. Otherwise that item is looked up in the new list, first
                    // by identity and then by uri. For example, a track at index 4 before
                    // reordering and at index 2 after ends with the new list's current index at 2.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new list reports the same state as the one
                // it replaces.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void stopBlinking() {
        // Both must exist. Making the view visible ensures a stop during the hidden phase does not
        // leave the time invisible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetSeekBar() {
        // The bar is looked up only if it is missing; the elapsed text is reset even if the bar is
        // not found.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateModeIcons() {
        // Both icons follow the stored modes, not the playlist's fields.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettings uses for the system write-settings screen.
        // If the right was granted and a request is pending, the flow goes on to the storage
        // permission; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionItemPosition != -1) {
                    this.requestStoragePermission(this.permissionRequestCode, this.permissionItemPosition);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionItemPosition = -1;
            }
        }

        // The superclass sees every result, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the id of the tapped control.
        if (view != null) {
            int itemId = view.getId();
            if (itemId == R.id.play) {
                // Play gives the shown playlist to the service and starts it at the playlist's
                // current index, or at 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
                            .getClass());
                    intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex()
                            : 0);
                    intent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent to the service whatever playlist it holds.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (itemId == R.id.prev) {
                // When the service plays this list, the service moves to the previous track.
                // Otherwise only the local cursor moves and the list is redrawn, with no playback.
                if (this.isPlayingThisPlaylist()) {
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
            } else if (itemId == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Moves the local cursor the same way a manual skip would, without starting
                    // playback.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, and the toast states the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateTrackContextMenu uses the playlist position as the item id and the action as the
        // group id; -1 is not a position and goes to the superclass.
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 set a system sound and reuse the group number as the request
                    // code. When system settings are not writable, the write-settings screen is
                    // requested first, and onActivityResult continues from there.
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                        } else {
                            this.requestWriteSettings(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                        } else {
                            this.requestWriteSettings(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                        } else {
                            this.requestWriteSettings(3, itemId);
                        }
                    }
                    break;
                case 4:
                    // Shares the item's label, or a "listening to" line with the app name when the
                    // label is empty.
                    if (this.shareAllowed) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem songItem = playlist.getItem(itemId);
                            if (songItem != null) {
                                String label = this.trackLabel(songItem);
                                String shareText = label.length() == 0
                                        ? getString(R.string.listening_to, AppStrings.getAppName(this, appLabelId))
                                        : label;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem songItem = playlist.getItem(itemId);
                        if (songItem != null) {
                            // Group 6 stores the item and shows progress dialog 3;
                            // onPrepareDialog(3) then starts the fetch.
                            songItem.type.isLiveStream();
                            pendingTrackItem = songItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem songItem = playlist.getItem(itemId);
                        // Groups 11 and 12 download non-live, downloadable items. Group 11 passes
                        // true where group 12 passes false, and the intent fallback carries the
                        // same choice in its AUTOPLAY extra.
                        if (songItem != null && songItem.isDownloadable() && !songItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(songItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", songItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem songItem = playlist.getItem(itemId);
                        if (songItem != null && songItem.isDownloadable() && !songItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(songItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", songItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a connected cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem songItem = playlist.getItem(itemId);
                        if (songItem != null) {
                            audioCacheService.cancelDownload(songItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the chosen position.
                    this.playTrack(itemId);
                    break;
                case 15:
                    this.playTrack(itemId);
                    break;
                case 16:
                    // Groups 16 and 17 act only when the position is the current track of the
                    // playlist the service is playing. Auto-play is turned off before the pause or
                    // stop action is sent.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        this.startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        this.startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Group 18 restarts the track from zero. The current track is also seeked in
                    // the service, and any track with a cache service has its stored progress
                    // reset; the list is redrawn only if something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem songItem = playlist.getItem(itemId);
                        if (songItem != null) {
                            // Deletes the cached copy, by intent when the cache service is not
                            // connected.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(songItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DELETE", null, this
                                        .getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", songItem.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups fall through to the superclass, which decides the return
                    // value.
                    return super.onContextItemSelected(item);
            }

            // Any handled group consumes the selection, even when its checks let nothing happen.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio197515_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        // The controls bar is inflated from a stub. If inflation yields nothing, the stub is
        // hidden so it takes no space.
        if (stub != null) {
            // An inflated id of View.NO_ID lets the inflated layout keep its own id.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayButtons toggles them. The other
        // buttons only need this activity as their click listener.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout when items change but the list's own size does
        // not.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The label id survives only within this instance; it is looked up once here.
        if (this.appLabelId == -1) {
            this.appLabelId = AppStrings.getLabelId(this);
        }

        boolean restoringTrackInfo;
        // Restores the dialog and title state. restoringTrackInfo is true when a fetch was pending
        // or the info dialog was open.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = this.pendingTrackItem != null ? true : this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // Progress and refresh flags come back so the menu built later shows the same state.
            this.progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Cleared on every create, so a restored instance does not auto-play.
        this.refreshPending = false;
        // While the playlist manager is not already loading, expandable playlists are loaded
        // through it with a maximum age of 86400000 ms (24 hours), or 0 when track info is being
        // shown or restored. Plain playlists are built here from the resource arrays and shown at
        // once.
        if (!Audio197515_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio197515_track_types, R.array.Audio197515_track_files);
            if (this.playlistExpandable) {
                needRefreshAction = true;
                this.loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio197515/playlist_671081_627090_197515";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Audio197515_track_files,
                        R.array.Audio197515_track_titles,
                        R.array.Audio197515_track_descriptions,
                        R.array.Audio197515_track_types);
                // The built playlist takes the stored shuffle and repeat modes so it agrees with
                // the icons.
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = this.getClass().getName();
                playlist = withTracks.build();
                this.refreshList();
            }
        } else {
            // The manager is already loading. On a fresh start the expandable flag is computed
            // here, while a restored instance already read it from the Bundle; a running expansion
            // shows progress.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio197515_track_types, R.array.Audio197515_track_files);
                needRefreshAction = this.playlistExpandable;
            }

            if (Audio197515_PlaylistManager.isExpanding(this)) {
                this.startProgress();
            }
        }

        // The volume keys change music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stays -1 if there is no default display.
            this.displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 shows track info and dialog 3 shows progress while it is fetched; other ids go
        // to the superclass.
        switch (id) {
            case 2:
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this).a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Dismissing or cancelling the dialog clears showingTrackInfo, so
                                // a recreated activity does not reopen it.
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                // Cancelling stops the fetch and removes the dialog, but only when a task exists;
                // otherwise the dialog just closes.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the bar when enabled and removed otherwise.
        if (this.shareMenuShown) {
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

        // The refresh item is kept only for expandable playlists. A startProgress call made before
        // the menu existed is replayed now that the item can hold the spinner.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStarted) {
                this.startProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's three-argument variant decides the return value.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The fetch is cancelled after the superclass runs so its callback cannot show a dialog on
        // a dead activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                // A service with a track supplies "listening to" plus its now-playing text, unless
                // that text is empty or the no_track string, and then the uri when the item allows
                // sharing it. Without a track, the label of the shown playlist's current item is
                // used.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = this.trackLabel(playlist.getCurrentItem());
                }

                // An empty text falls back to a line naming the app.
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppStrings.getAppName(this, appLabelId))
                        : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll and state first, then asks the manager to rebuild the
                // playlist.
                this.savePlaylistState();
                this.expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Shuffle items return false, so the superclass also handles them after the mode
                // is set.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists, though the mode is
                // stored either way.
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // The superclass runs only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback state each time the screen leaves the foreground.
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Dialog 2 is filled only while showingTrackInfo is set and its view exists. Each
            // section below is shown with its text when the field is non-empty and hidden with its
            // heading and rule otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // A missing title shows the track_has_no_title string instead of an empty
                        // line.
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling at once would be clamped to the old content height.
                        final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch that fits the item: metadata for live streams, asset info
            // for bundled files and remote info for other uris.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri is not new skips the fetch and shows empty metadata
                    // straight away.
                    if (this.isNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        MetadataFetchTask.LoadCallback listener = new Audio197515MetadataCallback(this, item);

                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    TrackInfoListener listener = new Audio197515TrackInfoListener(this, item);

                    // Bundled files are opened from assets under the playlist's folder. For
                    // example, folder "audio" and uri "a.mp3" open "audio/a.mp3", while an empty
                    // or missing folder opens "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetTask;

                        try {
                            String file = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the stored modes each time the
        // menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                MenuItem subItem = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSub = repeatItem.getSubMenu();
            if (repeatSub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subItemId;
                switch (repeatMode) {
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    // An unknown repeat mode checks the off entry.
                    default:
                        subItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subItem = repeatSub.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound kinds passed by requestStoragePermission. A grant applies the
        // sound to the saved position; an empty or denied result does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.permissionItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.permissionItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.permissionItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared in every case, including codes handled by the superclass.
        this.permissionRequestCode = -1;
        this.permissionItemPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An expanded playlist is expanded
        // again, and a saved one is reloaded if it is at most 24 hours old.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio197515_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        // Marks that the activity is being recreated for a configuration change, not finished.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only when a fetch is running, so onCreate can tell whether to
        // reopen it.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read from the live view only while the dialog is showing; otherwise no
        // scroll entry is written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressStarted);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from preferences each time the screen becomes visible.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds with BIND_AUTO_CREATE, so the service is created if needed; serviceBinding blocks
        // a second bind until onStop clears it.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev627090.app671081.audio.action.START", null, this, SoundboardService.class);
            serviceIntent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so registration stays one-to-one.
        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev627090.app671081.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev627090.app671081.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev627090.app671081.Audio197515.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev627090.app671081.Audio197515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev627090.app671081.Audio197515.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev627090.app671081.Audio197515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev627090.app671081.Audio197515.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Refreshes the bar in case the service was already connected from an earlier start.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved through the manager unless a save is already running.
        if (this.playlistExpandable && !Audio197515_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // The service is unbound whenever a binding was made, connected or not. Both flags are
        // reset so onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again. playTrack and
        // updateSeekBar also rely on a null trackTitleView to refresh the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopProgress();
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // Sequential shows the plain icon with the inactive tint; shuffle keeps the current
        // drawable and uses the active tint.
        ImageButton btn = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The local playlist takes the mode and is reshuffled when shuffle is turned on.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        // The service's playlist takes the mode too. It is reshuffled only when its order differs
        // from the local one or there is no local list, so a playlist that already has the local
        // order, such as one shared object, is not shuffled a second time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(mode);
        // commit writes synchronously, so getShuffleMode sees the new value at once.
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and show no toast; button taps pass a message.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service, the local list, the icon and the stored preference are all updated, so each
        // later reader agrees.
        if (audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences datastore = this.getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity",
                Context.MODE_PRIVATE);
        if (datastore != null) {
            SharedPreferences.Editor editor = datastore.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The stored preference wins and is read by enum name, with OFF when no value is stored. The
     * playlist and service fallbacks apply only if the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences datastore = this.getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity",
                Context.MODE_PRIVATE);
        if (datastore != null) {
            repeatMode = Playlist.RepeatMode.valueOf(datastore.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default when nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences datastore = this.getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity",
                Context.MODE_PRIVATE);
        if (datastore != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(datastore.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void applyThemeColors(int color) {
        // -1 means derive the active tint from the toolbar theme's text color; if the theme
        // attribute does not resolve, the previous tint stays.
        if (color == -1) {
            int selectedTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (selectedTheme != 0) {
                this.activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, selectedTheme));
            }
        } else {
            this.activeTint = color;
        }

        // The inactive tint starts equal to the active one and is then derived from it when the
        // toolbar theme resolves.
        this.inactiveTint = this.activeTint;
        int selectedTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (selectedTheme != 0) {
            this.inactiveTint = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, selectedTheme),
                    this.activeTint
            );
        }

        // Transport buttons, title and times use the active tint; the shuffle and repeat
        // indicators get the inactive one.
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeTint);
        }

        TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeTint);
        }

        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeTint);
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid position. Each uses the position as its item id and
        // the action as its group id, which onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry needs a real item; otherwise only the generic title is shown.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, since setSystemSound refuses ringtones
            // without it.
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        // -1 means no toolbar color, which leaves the controls bar background as it is.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        // The text color is passed on, and -1 there again means derive it from the theme.
        this.applyThemeColors(toolbarTextColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * One Toast is reused, so a new message replaces the shown text instead of queuing another
     * toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    private void updatePlayButtons(boolean playing) {
        // Pause is shown and play hidden only when the state is playing and the service is on this
        // playlist; any other case shows play.
        boolean playlistIsActive = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playlistIsActive) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playlistIsActive) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private void requestStoragePermission(int permissionRequest, int position) {
        // The code and position are stored first so the dialog handlers and
        // onRequestPermissionsResult can use them.
        this.permissionRequestCode = permissionRequest;
        this.permissionItemPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the explanation dialog is shown first. Its
            // positive button makes the request with the stored code, and any other button or a
            // cancel drops it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemPosition = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio197515.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestCode);
                                        break;
                                }

                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequest);
            }
        } else {
            // With the permission already held, the sound is set at once and the pending request
            // cleared.
            switch (permissionRequest) {
                case 1:
                    this.setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setSystemSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.permissionRequestCode = -1;
            this.permissionItemPosition = -1;
        }

    }

    private void requestWriteSettings(int permissionRequest, int position) {
        // Stores the request so onActivityResult can resume it after the system screen returns
        // with request code 50.
        this.permissionRequestCode = permissionRequest;
        this.permissionItemPosition = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The positive button opens the system write-settings screen for
                                // this package; any other button or a cancel drops the request.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev627090.app671081"));
                                Audio197515.this.startActivityForResult(intent, 50);
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemPosition = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonHandler, DialogInterface.OnCancelListener cancelHandler) {
        // The same button handler is passed twice; its switch on which decides between the
        // positive and other buttons.
        new android.support.v7.app.c.a(this)
                .b(message)
                .a(buttonHandler)
                .b(buttonHandler)
                .a(cancelHandler)
                .b()
                .show();
    }

    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the resource arrays and save it
        // afterwards. The answer arrives as a PLAYLIST_EXPANDED or ERROR broadcast handled by
        // PlaylistManagerReceiver.
        Intent expandIntent = new Intent(
                "com.mivorio.dev627090.app671081.Audio197515.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio197515_PlaylistManager.class);

        // A template with id, modes and owner but no tracks is placed in the manager's static
        // slot; the array resource ids travel in the intent.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio197515/playlist_671081_627090_197515";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio197515_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID", R.array.Audio197515_track_files);
        expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio197515_track_titles);
        expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio197515_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio197515_track_types);
        expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197515_playlist.json");
        expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        // The spinner stays until the expanded or error broadcast calls stopProgress.
        this.startProgress();
    }

    private String getRingtoneTypeName(int type) {
        String name;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException, and the callers here pass only those three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // The result comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
        // expandPlaylist.
        Intent loadIntent = new Intent("com.mivorio.dev627090.app671081.Audio197515.PlaylistManager.action.LOAD",
                null,
                this,
                Audio197515_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197515_playlist.json");
        loadIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(loadIntent);
    }

    private void refreshList() {
        if (this.recyclerView != null) {
            // The adapter is created on the first call; later calls only swap its playlist, which
            // keeps the same adapter.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        this.playlist,
                        R.layout.audio_list_row_audio197515));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // The scroll position saved by savePlaylistState is restored, starting at 0 when none
            // is stored.
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts track 0 when the service is stopped, or paused on another
            // playlist; the && binds before the ||. The flag is then cleared whether or not
            // playback started.
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean isServicePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
                    this.playTrack(0);
                }

                this.refreshPending = false;
            }
        }

    }

    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // The first fully visible row is saved; -1, when no row is fully visible, is stored as
            // 0.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        // State and current index are saved only with a playlist; commit writes
                        // them synchronously.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    private void playTrack(int index) {
        if (this.playlist != null) {
            // The local cursor moves even when playback cannot start.
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Playback starts only if the adapter has an item at that index and the service is
        // connected.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
                    .getClass());
            intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the title view makes updateSeekBar look it up again and show the new
            // track's title.
            this.trackTitleView = null;
            // When the service has disconnected, the play intent is also used to bind again;
            // otherwise the bar is refreshed now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    private void setSystemSound(int position, int ringtoneType) {
        // The sound is set only while external storage is mounted. Otherwise a toast names the
        // sound kind through getRingtoneTypeName.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    // Live streams cannot become system sounds, and ringtones need telephony; each
                    // refusal shows its own toast.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream,
                                        this.getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // The item, its folder and the sound kind go to SetRingtoneService, which
                        // reports back by broadcast.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_no_external_storage,
                            this.getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }

    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a phone type of NONE returns
        // false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below Android M no runtime check exists and writing is assumed allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void startProgress() {
        // Without the menu item the request is remembered in progressStarted, and
        // onCreateOptionsMenu replays it.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            this.progressStarted = false;
        } else {
            this.progressStarted = true;
        }

    }

    private void stopProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        // Clearing the flag also cancels any request that was waiting for the menu.
        this.progressStarted = false;
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev627090.app671081.Audio197515.PlaylistManager.action.SAVE",
                null,
                this,
                Audio197515_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197515_playlist.json");
        // The playlist is handed over through the manager's static slot before the service is
        // started.
        Audio197515_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 for a row no longer bound, are ignored.
        if (position >= 0) {
            this.playTrack(position);
        }

    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is connected, a local playlist exists and it matches the
        // service's playlist.
        return audioService != null && this.playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView btn = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (btn != null) {
            // OFF shows the plain icon with the inactive tint, ONE_TRACK the repeat-one icon and
            // ALL_TRACKS the plain icon, both with the active tint.
            switch (repeatMode) {
                case OFF:
                    btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    btn.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    btn.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    private void setTrackTitle(String title) {
        // The text is recorded even when the view is missing, so it is saved and shown later.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    private void updateSeekBar() {
        // The bar is looked up afresh on each call since onStop cleared the field.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The bar is enabled only while the service plays this list. Its range is the track
            // duration, and polling starts only while playing.
            if (audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is filled only when the cached view is null, as after playTrack or
                    // onStop cleared it.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seek, int position, boolean user) {
                        // Only user drags reach the service, and only while this list plays; the
                        // elapsed text follows the thumb in either case.
                        if (user && audioService != null) {
                            if (Audio197515.this.isPlayingThisPlaylist()) {
                                audioService.seekTo(position);
                            }

                            Audio197515.this.setCurrentTime(TimeFormatter.format(position));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seek) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seek) {
                    }
                });
                // The buttons are updated only on the enabled path.
                this.updatePlayButtons(audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    private void setCurrentTime(String time) {
        // The view is looked up once and kept; onStop does not clear this one.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev627090.app671081.SetRingtoneService.ERROR".equals(action)) {

            }

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Decided before the playlist is replaced: the service keeps its playlist when it is
            // missing or holds a different one. A service with no playlist takes the new one.
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app671081.Audio197515.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }

                // Stored modes are read before the swap and applied to the loaded playlist so it
                // agrees with the icons.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio197515_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    Audio197515.this.playlist.repeatMode = repeatMode;
                    Audio197515.this.playlist.shuffleMode = shuffleMode;
                    // The order matters: the service's current track is first placed in the new
                    // list, then the list is shown and saved, and only then given to the service.
                    Audio197515.this.syncServicePlaylist(Audio197515.this.playlist);
                    Audio197515.this.refreshList();
                    Audio197515.this.updateModeIcons();
                    Audio197515.this.savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    Audio197515.this.updateSeekBar();
                    // A service paused on this list makes the time blink, as a Paused broadcast
                    // would.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio197515.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev627090.app671081.Audio197515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from resources.
                Audio197515.this.expandPlaylist();
            } else if ("com.mivorio.dev627090.app671081.Audio197515.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled as for a loaded playlist, but without saving, since the manager was told
                // to save after expanding.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio197515_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    Audio197515.this.playlist.repeatMode = repeatMode;
                    Audio197515.this.playlist.shuffleMode = shuffleMode;
                    Audio197515.this.syncServicePlaylist(Audio197515.this.playlist);
                    Audio197515.this.refreshList();
                    Audio197515.this.updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when no expanded playlist was available.
                Audio197515.this.stopProgress();
            } else if (!"com.mivorio.dev627090.app671081.Audio197515.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev627090.app671081.Audio197515.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner; other statuses are ignored, as are
                // PLAYLIST_SAVED broadcasts.
                String status = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio197515.this.stopProgress();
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist.
            if (Audio197515.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
                    // Each state updates the title, buttons, blinking and bar. Playing calls
                    // updateSeekBar, which also restarts the once-a-second polling.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                Audio197515.this.setTrackTitle(audioService.getNowPlayingText());
                            }

                            Audio197515.this.updatePlayButtons(true);
                            Audio197515.this.stopBlinking();
                            if (Audio197515.this.seekBar != null) {
                                Audio197515.this.seekBar.setProgress(0);
                            }

                            Audio197515.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            Audio197515.this.resetSeekBar();
                            Audio197515.this.updatePlayButtons(false);
                            Audio197515.this.stopBlinking();
                            // On stop, the title is blanked unless it already shows the no_track
                            // string.
                            if (Audio197515.this.statusText != null
                                    && !Audio197515.this.statusText.equals(Audio197515.this.getString(R.string.no_track))) {
                                Audio197515.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio197515.this.updateSeekBar();
                            Audio197515.this.updatePlayButtons(true);
                            Audio197515.this.stopBlinking();
                            break;
                        case Paused:
                            Audio197515.this.updatePlayButtons(false);
                            Audio197515.this.startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Each state change redraws the list so the rows can show the new state.
                    RecyclerView.Adapter adapter = Audio197515.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio197515.this.seekBar != null) {
                        // A missing position extra reads as 0.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev627090.app671081.extra.SEEK_POSITION", 0);
                        Audio197515.this.seekBar.setProgress(seekPosition);
                        Audio197515.this.setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. While the service is stopped, new
                    // text is blanked unless the title already shows no_track.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && Audio197515.this.statusText != null
                                && !Audio197515.this.statusText.equals(Audio197515.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Audio197515.this.getString(R.string.no_track);
                    }
                    Audio197515.this.setTrackTitle(text);
                } else if (!"com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev627090.app671081.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; TRACK_CHANGED broadcasts are ignored.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio197515.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache entries of the playlist's tracks in line with what the service is playing.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and services through it on
         * the worker thread.
         */
        Audio197515 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without a playlist or a connected cache service, nothing changes and false is
            // returned.
            if (this.owner.playlist != null && this.owner.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    boolean isCurrentPlaylist = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                    // Off this playlist, the current track is AudioItem.empty(), which the loop's
                    // isSameAs checks compare against.
                    AudioItem currentTrack = isCurrentPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.owner.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
                        AudioItem track = this.owner.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);
                            if (this.owner.audioCacheService.hasItem(uri)) {
                                CacheItem item = this.owner.audioCacheService.getItem(uri);
                                // A downloaded flag is cleared when caching is off or the file is
                                // gone. For example, downloaded=true with caching enabled and no
                                // file becomes false.
                                if (item.downloaded && !(cachingEnabled && this.owner.isCachedFileAvailable(uri))) {
                                    this.owner.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued entries start downloading when auto-download is on,
                                // except live streams and items that are not downloadable.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.owner.audioCacheService.download(track.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry takes the service state: streaming or
                            // playing while it plays, paused while paused.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service connected, only stale downloaded flags are cleared.
                    int playlistLength = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistLength && !this.isCancelled(); i++) {
                        AudioItem track = this.owner.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (this.owner.audioCacheService.hasItem(uri)
                                    && this.owner.audioCacheService.getItem(uri).downloaded
                                    && !(cachingEnabled && this.owner.isCachedFileAvailable(uri))) {
                                this.owner.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            // The result tells onPostExecute whether any entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for an uncancelled run that changed something and only
            // while the list view exists.
            if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
