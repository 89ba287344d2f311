/*
 * Runs one playlist screen. It builds or loads the track list and shows it in a RecyclerView. It
 * also mirrors the state of a bound AudioService in a seek bar, time labels, a title line and the
 * play, pause, shuffle and repeat controls. onCreate gets the playlist in one of two ways: it
 * builds it straight from resource arrays, or it asks Audio197505_PlaylistManager for it. The
 * manager's broadcasts later return a loaded or expanded playlist, which syncPlaylistWithService
 * merges with the service's list. onStart binds the service and registers three receivers, and
 * onStop undoes both, so service-driven updates arrive only between those two calls. Track context
 * menus route sound-setting requests through storage and write-settings permission steps, and they
 * also offer sharing, cache actions and a track info dialog filled by background tasks.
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
import android.content.res.AssetManager;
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
 * The activity is its own click listener for the control strip and the adapter's item-click and
 * context-menu listener. A tap on a playlist row arrives in onItemClick and a long press in
 * onCreateTrackContextMenu, each with the row position.
 */
public class Audio197505 extends MivorioActivity implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Created once in the static initializer and shared by every instance. isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper helper;
    private static boolean firstLaunch;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 marks the app label resource id as not yet looked up. onCreate resolves it once, and both
     * share paths pass it to AppStrings.getAppName to build fallback share text when a track gives
     * none.
     */
    int appNameId = -1;
    /**
     * Records that refresh progress was requested while the refresh menu item did not exist yet.
     * onCreateOptionsMenu replays showRefreshProgress when it finds this set, and the flag
     * survives rotation under StartProgressWhenActionReady.
     */
    private boolean progressWanted;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and restored from the saved bundle.
     */
    private boolean refreshNeeded;
    /**
     * True when the resource track list needs expanding by the playlist manager. It selects the
     * manager load path in onCreate, the save in onStop and the resync in onRestart.
     */
    private boolean playlistExpandable;

    static {
        helper = new MivorioActivity.ActivityHelper();
        firstLaunch = true;
    }

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when refresh is not
     * needed. The show and hide progress helpers check it before swapping the item's action view.
     */
    private MenuItem refreshMenuItem;

    private boolean retainingInstance;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * When set, the first track starts once both the playlist and the service are present, in
     * either refreshTrackList or onServiceConnected, and the flag is cleared there. onCreate
     * resets it to false.
     */
    private boolean refreshPending;

    private AudioService audioService;

    /**
     * serviceBound turns true in onServiceConnected. serviceBinding marks a bind request already
     * sent, so onStart and playTrackAt do not bind a second time; onStop unbinds when either flag
     * is set and clears both.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * Tint for the transport buttons, title and time labels. applyToolbarTheme replaces this
     * initial value from the toolbar theme or a palette swatch, and the shuffle and repeat
     * indicators use it for their active states.
     */
    private int accentColor = -536870913;

    private int toolbarColor;

    private boolean shareMenuShown = true;

    /**
     * Each flag gates both the matching entry in onCreateTrackContextMenu and its action in
     * onContextItemSelected, so one flag turns off a context menu feature end to end.
     */
    private boolean shareAllowed = true;

    private boolean alarmAllowed = true;

    private boolean notificationAllowed = true;

    private boolean ringtoneAllowed = true;

    /**
     * Tint for the shuffle and repeat icons when their mode is off. It starts equal to
     * accentColor, and applyToolbarTheme replaces it with ThemeUtils.getInactiveColor's result
     * when the toolbar theme attribute resolves.
     */
    private int indicatorColor = -536870913;

    /**
     * Together with the next field, this remembers which sound type waits for a permission and
     * which row it is for. Type 1 is ringtone, 2 notification and 3 alarm, and -1 in both fields
     * means no request is pending. The type doubles as the request code given to
     * requestPermissions, so onRequestPermissionsResult can map it back.
     */
    private int pendingPermissionType = -1;

    private int pendingPermissionIndex = -1;

    /**
     * A single Toast reused by showToast. Each new message replaces the one on screen instead of
     * queuing another toast.
     */
    private Toast toast = null;

    /**
     * Refreshed from PodcastPreferences at the start of every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The activity's working playlist. onServiceConnected replaces it with the service's instance
     * when the two match, and the manager receiver replaces it with a freshly loaded or expanded
     * list.
     */
    private Playlist playlist;

    /**
     * The seek bar and the views below are cached lookups filled lazily by their setters. onStop
     * nulls trackTitleView and seekBar so the next start looks them up again.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * The last text passed to setTrackTitle. It is saved across rotation, and the Stopped and
     * now-playing handlers compare it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;

    private AudioCacheLoader playlistManagerTask;

    /**
     * Background pass that reconciles cache records with files and playback. onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    private boolean cacheBound;

    /**
     * Content view of the track info dialog (id 2). onCreateDialog inflates it, onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * True while the track info dialog should show. The dialog's button or cancel clears it. After
     * rotation it is restored, and onCreate then reloads the playlist with a zero max age.
     */
    boolean showingTrackInfo;

    int trackInfoScrollY;

    /**
     * The title field and the four after it hold the text of the info dialog's sections. A null or
     * empty value hides that section's heading, divider and text in onPrepareDialog, and all five
     * survive rotation through the bundle.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The track whose info is being fetched while the progress dialog (id 3) shows. It is saved as
     * a Parcelable, so onCreate can detect a rotation in the middle of a fetch.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running fetch, kept so onDestroy and the progress dialog's cancel listener can cancel
     * it. showTrackInfoDialog clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Uri compared by isNewBadHtml. When a live stream's uri equals it, onPrepareDialog skips the
     * metadata fetch. It is volatile, so any thread reads the latest write.
     */
    volatile String lastBadHtml;

    /**
     * Flipped on each blink tick. A tick shows the label when the flag is true and hides it
     * otherwise, so consecutive ticks alternate.
     */
    private boolean blinkVisible = false;

    /**
     * Created along with the activity on the main thread, so runnables posted to it run on the UI
     * thread. Fetch results use it to reach the dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * The tick toggles the current-time label. startBlinking and stopBlinking start and stop the
     * timer.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until some setter has looked up the label.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and the time label to
     * the current position. It reposts itself only while isPlaying stays true, so a pause or stop
     * ends the loop after one more tick.
     */
    private Runnable seekUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getPosition();
                // -1 means the service has no position to report. The bar still receives -1 and
                // the label falls back to 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
                else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Posting through the seek bar ties each tick to that view's message queue,
                    // with a fixed one-second delay.
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    };

    /**
     * Rotation of the default display, read once in onCreate. It stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Builds the share sentence for a track. A titled track gets its title followed by the
     * non-empty artist, album and year in parentheses, joined by commas, and then the uri when the
     * item asks for it. An untitled track uses its uri alone, and null or an item with neither
     * gives an empty label. Example: title Song, artist A, no album, year 1999 gives Song (A,
     * 1999). The label is finally substituted into listening_to.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String label;
        if (audioItem != null) {
            label = audioItem.title;
            if (label != null && label.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one detail exists, so a title with no
                // details stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = label + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    label = details + ")";
                }
                // The uri is appended only on the titled path. On the untitled path the uri
                // already forms the whole label.
                if (audioItem.shouldShareUri()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + audioItem.uri;
                }
            }
            else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    label = audioItem.uri;
                }
                else {
                    label = "";
                }
            }
        }
        else {
            label = "";
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Resets both pending fields to -1, the no-request marker that onActivityResult checks.
     */
    private void clearPendingPermission() {
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Sets the row at position as ringtone (1), notification (2) or alarm (3) sound once
     * WRITE_EXTERNAL_STORAGE is granted. Without the grant it records the request and asks for the
     * permission, showing a rationale dialog first when the platform says one is due;
     * onRequestPermissionsResult then finishes the job. With the grant it acts at once and clears
     * the pending fields. Callers reach this only after write-settings access is confirmed.
     */
    private void setRingtoneWithPermission(int type, int position) {
        // Stored before the check, so the dialog callbacks and the later permission result can
        // find the request.
        pendingPermissionType = type;
        pendingPermissionIndex = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Any answer other than the positive button abandons the request.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    clearPendingPermission();
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio197505.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                    break;
                                default:
                                    clearPendingPermission();
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            clearPendingPermission();
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        }
        else {
            // Maps the menu group number to the RingtoneManager constant. Any other number sets
            // nothing but still clears the pending request.
            switch (type) {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
     * milliseconds. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the second triggers expandPlaylist. Callers here pass 0 or 86,400,000 (24 × 60 × 60000, one
     * day).
     */
    private void loadPlaylistWithMaxAge(long milliseconds) {
        Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197505.PlaylistManager.action.LOAD", null,
            this, Audio197505_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197505_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
        startService(intent);
    }

    /**
     * Fills the info dialog fields from the item and optional stream metadata. With metadata, the
     * title gains a blank line and the song title, and the stream section lists online state,
     * listener counts, peak, maximum and bitrate on separate lines. Without metadata only the
     * item's title shows and the stream section is empty. Artist, album and year are cleared on
     * both paths, so those sections stay hidden.
     */
    private void setTrackInfoFields(AudioItem audioItem, TrackMetadata trackMetadata) {
        // A null argument, or the very instance TrackMetadata.empty() returns, takes the plain
        // branch.
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // An empty song title leaves the item title unchanged instead of adding two blank
            // lines.
            if (trackMetadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newline + newline + trackMetadata.getSongTitle();
            }
            else {
                trackInfoTitle = audioItem.title;
            }
            // online acts as a flag: any non-zero value reads as online.
            trackInfoShoutcast = new StringBuilder()
                .append(trackMetadata.online != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                .append(newline)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners)))
                .append(newline)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackMetadata.peakListeners)))
                .append(newline)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackMetadata.maxListeners)))
                .append(newline)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackMetadata.bitrate)))
                .toString();
        }
        else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Receives the result of a track info fetch. The task and pending item are cleared at once.
     * The dialog work is posted to the handler because showDialog and removeDialog must run on the
     * UI thread.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Discards the cached progress dialog, so the next fetch builds a fresh one
                    // with a working cancel listener.
                    removeDialog(3);
                    setTrackInfoFields(audioItem, trackMetadata);
                    trackInfoScrollY = 0;
                    // Set before showDialog because onPrepareDialog fills the info view only while
                    // this flag holds.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the cache service maps that uri to.
     */
    private boolean isCachedFilePresent(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Every caller passes one click listener that switches on the button id, plus a cancel
     * listener that clears the pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this).b(message).a(listener).b(listener).a(cancelListener).b().show();
    }

    /**
     * Swaps the play and pause buttons. Pause shows only when playing is reported and the service
     * holds this activity's playlist, so playback of another list leaves play showing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isServicePlayingPlaylist();
        // Looked up lazily because both buttons live in the music controls inflated from the
        // ViewStub in onCreate.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Used when Settings.System.canWrite is false. It records the request and offers to open the
     * system page that grants write-settings access. The page returns to onActivityResult with
     * request code 50, which resumes the ringtone flow only if access was granted.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            clearPendingPermission();
                            break;
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package uri opens the settings page for this app specifically,
                            // not the general list.
                            intent.setData(Uri.parse("package:com.mivorio.dev627090.app671081"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        default:
                            clearPendingPermission();
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    clearPendingPermission();
                }
            });
    }

    // Hands the given playlist to the service, keeping the track the service is currently on.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Both the service and the new list must exist; otherwise nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureLoaded();
                // If the service already holds the activity's own playlist object, the index
                // carry-over is skipped and only the playback state is copied.
                if (!currentPlaylist.equals(playlist)) {
                    // A service playlist for a different list is left untouched, and the method
                    // returns without handing anything over.
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Starts from the service's own index. If that index is -1 or no longer points
                    // at the playing item, the service's current item is looked up in the new
                    // list, first as an item and then by uri. Example: service index 2, but the
                    // playing item now sits at 5 in the new list; indexOf returns 5, so the new
                    // list's current index becomes 5.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state, so the new list reports the same state the
                // service is in.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // startIndex is reset to 0 after every setPlaylist call in this class.
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty text. Otherwise the one Toast is retitled and shown, so quick repeated
     * toggles replace each other.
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
     * Picks the accent colour, then derives the indicator colour and tints the controls. The
     * swatch is used when one is supplied, and the toolbar theme's text colour when the argument
     * is -1. Transport icons and time and title text get the accent; shuffle and repeat get the
     * indicator colour.
     */
    private void applyToolbarTheme(int accentSwatch) {
        // -1 means no palette swatch. If the theme attribute also fails to resolve, accentColor
        // keeps its previous value.
        if (accentSwatch == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            accentColor = accentSwatch;
        }
        // The indicator colour starts as the accent and is replaced by
        // ThemeUtils.getInactiveColor's result whenever the toolbar theme attribute resolves.
        indicatorColor = accentColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Final step of the sound-setting flow, run once permissions are in place. It checks for
     * mounted external storage, a playlist and a valid item. Live streams are refused, and so is
     * the phone ringtone on devices without a cellular radio, each with a long toast. Otherwise
     * the item, the playlist folder and the RingtoneManager type go to SetRingtoneService, which
     * replies through the broadcasts SetRingtoneReceiver listens for.
     */
    private void setRingtoneFromItem(int position, int type) {
        // mounted is the value of Environment.MEDIA_MOUNTED; any other storage state stops here
        // with a toast naming the sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                // An invalid position yields a null item and the could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the total duration label, looking the view up lazily. Does nothing if the layout
     * lacks the view.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Plays the row at position. It marks the row as current, hands the playlist to the service
     * with auto-play off, and sends the play action with the row index. If not bound yet, it also
     * binds; if already bound, it refreshes the seek bar straight away.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // If the adapter is missing or gives no item, or the service is unset, only the playlist's
        // current index changes.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar rewrite the title from the
            // service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                // Set before bindService, so onStart and later calls do not send a second bind.
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Writes the elapsed-time label, looking the view up lazily. Does nothing if the layout lacks
     * the view.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, and the callers here pass only the three types listed.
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
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and to save
     * the result to the JSON file. A template playlist goes into the manager's static slot first;
     * it carries the id, automatic expand mode, the saved shuffle and repeat modes, and this class
     * as owner. The refresh spinner starts here and stops on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197505.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio197505_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio197505/playlist_671081_627090_197505";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The template travels through a static setter, not the intent, and is set before
        // startService so it is in place when the request is sent.
        Audio197505_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio197505_track_files);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio197505_track_titles);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio197505_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio197505_track_types);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197505_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Records the text in statusText even when the view is missing, so rotation and the Stopped
     * handling see the latest title.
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
     * Shows the current playlist. The adapter is created on first use, or the new playlist is
     * swapped into the existing one. The list then scrolls to the row savePlaybackState stored. If
     * a start was pending, the first track plays when the service is stopped, or when it is paused
     * on a different playlist.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio197505));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // listIndex defaults to 0, so a first run scrolls to the top.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or (paused and not the same
                // playlist). A service paused on this very list is left paused.
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrackAt(0);
                }
                // Cleared only inside this branch. If the playlist or service is still missing,
                // the pending start waits for onServiceConnected.
                refreshPending = false;
            }
        }
    }

    /**
     * Reads the mode that setRepeatMode saved under REPEAT_MODE, defaulting to OFF when the key is
     * absent. valueOf never returns null, so the fallbacks to the playlist, the service and then
     * OFF apply only when no preferences object is returned. A stored name that is not a
     * RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads the mode that setPlaylistMode saved under PLAYLIST_MODE, defaulting to SEQUENTIAL when
     * the key is absent. As in loadRepeatMode, the playlist, service and SEQUENTIAL fallbacks
     * apply only without a preferences object, and an unknown stored name throws
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores in this activity's private preferences the first fully visible row, or 0 when no row
     * is fully visible. When a playlist exists, it also stores the playlist's playback state name
     * and current index. refreshTrackList reads listIndex back to restore the scroll position.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", position);
                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.playbackState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause or the
                    // refresh action continues.
                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is set, a playlist exists and Playlist.matches accepts the
     * service's list. The service receiver and several buttons ignore the service unless this
     * holds.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23 (M). Earlier versions need no runtime grant, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * True when no TelephonyManager is returned; false only when the phone type is
     * PHONE_TYPE_NONE. A Wi-Fi-only tablet reports NONE, so the ringtone entry is hidden there.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh icon with an indeterminate progress view. If the menu is not built yet,
     * progressWanted defers the spinner to onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressWanted = false;
        }
        else {
            progressWanted = true;
        }
    }

    /**
     * Does nothing until the time label has been looked up. The label is made visible right after
     * the timer starts.
     */
    private void startBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restores the refresh icon and clears any deferred request, so a later menu rebuild does not
     * show the spinner again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWanted = false;
    }

    /**
     * Redraws the control strip from the service when it plays this playlist. It enables the bar,
     * sets its maximum to the duration and fills the title if the view cache was cleared. It then
     * shows position and total time (0:00 for -1), starts the once-a-second updater while playing,
     * attaches a seek listener and syncs the play and pause buttons. In any other case the bar is
     * just disabled.
     */
    private void updateSeekBar() {
        // Looked up afresh each time because onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
                else {
                    // With no track loaded the bar stays enabled at zero, and the buttons are
                    // still updated below.
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek. Programmatic setProgress calls from the updater
                        // and broadcasts also fire this callback and are filtered out by fromUser.
                        if (fromUser && audioService != null) {
                            // The label follows the drag even if the service has moved to another
                            // list, but the seek is sent only for this one.
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Used on the Stopped state to rewind the bar and the label to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Puts the current playlist into the manager's static slot and asks the manager to write it to
     * the JSON file. The PLAYLIST_SAVED reply needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197505.PlaylistManager.action.SAVE", null,
            this, Audio197505_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197505_playlist.json");
        Audio197505_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink timer. The label keeps whichever visibility the last tick left.
     */
    private void stopBlinking() {
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
    }

    /**
     * Redraws both indicators from the preference-backed modes, so they show the last choice even
     * before a playlist exists.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; every other position goes straight to playTrackAt.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Builds the long-press menu for a row. The group id encodes the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info), and the item id carries the row position,
     * which onContextItemSelected decodes. The ringtone entry also requires a cellular radio.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // A null item at a valid index still gets the sound and share entries, under a
                // generic header.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Inflates the music controls, wires each control to onClick and restores track info and
     * refresh state from a saved bundle. It then gets a playlist in one of three ways. It leaves a
     * manager load or expansion already running to finish, asks the manager to load the saved
     * file, or builds the list directly from resource arrays when no expansion is needed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set when the bundle shows that a track info fetch or the info dialog was active.
        boolean restoringPendingLoadRefresh = false;
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio197505_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated root has in its layout rather than replacing it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once here; -1 is the unset marker.
        if (appNameId == -1) {
            appNameId = AppStrings.getLabelId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An ongoing fetch or an open info dialog means the playlist must be read again at
            // once, which is why the zero max age is used below.
            restoringPendingLoadRefresh = pendingTrackInfoItem != null || showingTrackInfo;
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
            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every create, so no automatic start carries over from a previous instance.
        refreshPending = false;
        // A load or expansion already running in the manager is not restarted. Its result is
        // picked up later by PlaylistManagerReceiver.
        if (Audio197505_PlaylistManager.isLoadingOrExpanding(this)) {
            // Without a bundle the flags were not restored, so they are recomputed from the
            // resource arrays.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio197505_track_types,
                    R.array.Audio197505_track_files);
            }
            // Only an expansion shows the spinner; a plain load does not.
            if (Audio197505_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio197505_track_types,
                R.array.Audio197505_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A zero max age when restoring track info, otherwise one day.
                if (showingTrackInfo || restoringPendingLoadRefresh) {
                    loadPlaylistWithMaxAge(0);
                }
                else {
                    loadPlaylistWithMaxAge(24 * 60 * 60000);
                }
            }
            else {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays with the saved modes, and shown at once without involving the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio197505/playlist_671081_627090_197505";
                builder = builder.addTracks(
                    this,
                    R.array.Audio197505_track_files,
                    R.array.Audio197505_track_titles,
                    R.array.Audio197505_track_descriptions,
                    R.array.Audio197505_track_types
                );
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no swatch yet, so the accent comes from the toolbar theme. onToolbarSwatchReady
        // applies the theme again once a swatch arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control strip buttons. Play, pause and stop become service intents. Previous
     * and next go to the service only when it plays this list; otherwise they just move the
     * playlist's current index and redraw the rows. Shuffle toggles between sequential and
     * shuffle, and repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the playlist over first so the service plays this list, starting at its
            // current index, or at 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isServicePlayingPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // A MANUAL advance, like previous, moves only the playlist's own index when the
                // service is elsewhere.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                // The mode is read from preferences, so the toggle follows what was last saved,
                // not the playlist field.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            // Each press moves one step along the three-state cycle and saves the new mode.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the write-settings page (request 50). If access is now granted and a request
        // is pending, the flow resumes at the storage permission step; otherwise the pending
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Decodes the context menu: the item id is the row position and the group id the action.
     * Groups 1 to 3 set a sound after checking write-settings access, 4 shares the track label and
     * 6 fetches track info behind the progress dialog. Groups 11 and 12 download to the cache with
     * or without auto-play, 13 cancels a download and 14 and 15 play the row. Groups 16 and 17
     * pause or stop the service's current row, 18 rewinds it and 19 deletes its cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        // -1 is not a row position, so such items go straight to the superclass.
        if (position != -1) {
            AudioItem audioItem;
            switch (menuItem.getGroupId()) {
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    // The selection counts as handled even when the feature is turned off.
                    return true;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;
                }
                case 4: {
                    if (shareAllowed) {
                        String shareText;
                        Intent shareIntent;
                        shareIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                shareText = buildTrackLabel(audioItem);
                                // If the label comes out empty, the app name is shared instead.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                }
                case 6: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Stored before showDialog because onPrepareDialog for id 3 reads it
                            // to choose the fetch task.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                }
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Only items marked downloadable that are not live streams are queued.
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts the service with the uri and an AUTOPLAY flag.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true);
                                }
                                else {
                                    Intent intent = new Intent(
                                        "com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );
                                    intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    return true;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Same as the previous group, but with auto-play off.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, false);
                                }
                                else {
                                    Intent intent = new Intent(
                                        "com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );
                                    intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    return true;
                case 13:
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; without it the selection is
                        // consumed and nothing happens.
                        if (audioCacheService != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    return true;
                case 14:
                    playTrackAt(position);
                    return true;
                case 15:
                    playTrackAt(position);
                    return true;
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause applies only when this list is the service's and the row is
                            // its current item; other rows are ignored.
                            boolean isSameAndPlayable = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            if (isSameAndPlayable) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                                );
                                startService(intent);
                            }
                        }
                    }
                    return true;
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            // Stop follows the same rule: only the service's current row of this
                            // list reacts.
                            boolean isSameAndPlayable = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            if (isSameAndPlayable) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                                );
                                startService(intent);
                            }
                        }
                    }
                    return true;
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean gotoStart = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            boolean modified = false;
                            // For the current row the service also seeks to 0. For any other row
                            // only the cache's stored progress is zeroed, and the list is redrawn
                            // whenever something changed.
                            if (gotoStart) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(position), 0);
                                }
                                modified = true;
                            }
                            else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                modified = true;
                            }
                            if (modified) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    return true;
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // A bound cache service deletes the file directly; otherwise a DELETE
                            // intent starts the service to do it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent(
                                    "com.mivorio.dev627090.app671081.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Cancels any running track info fetch with interruption, so a late result is not delivered to
     * this destroyed activity. It also drops the service reference and stops the blink timer.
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
        stopBlinking();
    }

    /**
     * Inflates the list menu and either pins share as an always-visible action with its icon or
     * removes it. The refresh item stays only when refreshNeeded, and a spinner requested before
     * the menu existed is shown then.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWanted) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share builds its text from the service's now-playing text when a track is loaded, adding the
     * uri when the item allows it. Without a loaded track it uses the playlist's current item, and
     * it falls back to the app name when both give nothing. Refresh saves the scroll state and
     * starts an expansion. The shuffle items return false after acting, so the superclass also
     * sees them, and the repeat items do the same without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        boolean handled;

        switch (menuItem.getItemId()) {
            case R.id.share:
                String shareText = "";
                String nowPlaying;
                Intent shareIntent;
                if (audioService != null && audioService.hasTrack()) {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        // The no_track placeholder is never shared as if it were a title.
                        if (!nowPlaying.equals(noTrack)) {
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                // This item only tells the user there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saving first keeps the scroll row and current index for when the expanded list
                // is shown.
                savePlaybackState();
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
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Builds the two managed dialogs. Id 2 is the track info view, and dismissing it by button or
     * cancel clears showingTrackInfo. Id 3 is an indeterminate progress box whose cancel aborts
     * the running fetch. Their contents are filled in onPrepareDialog, because a managed dialog is
     * created once and then reused for each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
                // views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this)
                    .a()
                    .a(trackInfoView)
                    .a(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .a(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.b();
                break;
            }
            case 3: {
                ProgressDialog progressBox = new ProgressDialog(this);
                progressBox.setMessage(getString(R.string.getting_track_info));
                progressBox.setIndeterminate(true);
                progressBox.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cleanup runs only when a task exists. removeDialog discards the box, so
                        // the next request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressBox;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For id 3 it starts the fetch that suits the
     * pending item: stream metadata for live streams, an AssetInfoTask on the opened asset for
     * bundled tracks, and a remote task otherwise. Results come back through the callbacks to
     * showTrackInfoDialog or a failure runnable. For id 2 it copies the stored fields into the
     * view, hiding each empty section.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3: {
                AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A live stream whose uri equals lastBadHtml skips the network fetch and
                        // shows the dialog with empty metadata.
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            MetadataLoadCallback callback = new MetadataLoadCallback(this, audioItem);
                            trackInfoTask = new MetadataFetchTask(callback);
                            ((MetadataFetchTask)trackInfoTask).execute(audioItem.uri);
                        }
                        else {
                            showTrackInfoDialog(audioItem, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = audioItem;
                        TrackInfoListener callback = new Audio197505TrackInfoListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                AssetManager assetMgr = getAssets();
                                String path = audioItem.uri;
                                // Asset paths are relative to the playlist folder when it names
                                // one. Example: folder sounds and uri a.mp3 open sounds/a.mp3.
                                String subfolder = playlist != null ? playlist.folder : null;
                                if (subfolder != null && !"".equals(subfolder)) {
                                    path = subfolder + "/" + path;
                                }
                                AssetFileDescriptor afd = assetMgr.openFd(path);
                                task.execute(afd);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFailedRunnable(this, audioItem));
                                }
                            }
                        }
                        else {
                            trackInfoTask = new RemoteTrackInfoTask(callback);
                            ((RemoteTrackInfoTask)trackInfoTask).execute(audioItem.uri);
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new TrackInfoEmptyRunnable(this));
                }
                break;
            }
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title shows the track_has_no_title text rather than hiding the
                        // row.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        }
                        else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Artist, album, year, stream and description follow one pattern: heading,
                    // divider and text show together when the field has text and are all hidden
                    // otherwise.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after the new text has been laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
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
    protected void onPause() {
        // Saves scroll and playback state every time the screen leaves the foreground.
        // retainingInstance is reset, so it is true only when a retain call comes after this
        // pause.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the track info flag, texts and pending item, the dialog's
     * scroll offset, the refresh flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Written only when set; onCreate reads a missing key as null.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live while the info dialog shows. Otherwise the key is left
        // out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWanted);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);

    }

    /**
     * Binds the playback service unless a bind is already done or in progress, and registers each
     * of the three receivers once. onStop unregisters each of them. updateSeekBar then redraws the
     * controls; before the bind completes no service is set, so the bar is disabled until
     * onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind targets SoundboardService with a START action. onServiceConnected stores
            // the service from the binder.
            Intent intent = new Intent("com.mivorio.dev627090.app671081.audio.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev627090.app671081.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev627090.app671081.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Manager broadcasts for loaded, not loaded, saved, expanded and error, all handled by
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.Audio197505.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app671081.Audio197505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app671081.Audio197505.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app671081.Audio197505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app671081.Audio197505.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds the service and unregisters the receivers. It
     * also drops cached views and hides the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipping the save while the manager saves or expands keeps the manager's write from
        // being overlapped by this one.
        if (playlistExpandable && !Audio197505_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still in progress, since serviceBinding is set before
            // bindService.
            unbindService(serviceConnection);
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
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropped so the next start looks the views up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Receives palette colours for the toolbar. A swatch of -1 keeps the controls' background, and
     * the accent swatch, which may be -1, goes on to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentSwatch) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accentSwatch);
    }

    /**
     * Each time the menu opens, checks the submenu items that match the saved shuffle and repeat
     * modes. Any other repeat value checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage permission request. The request code is the pending type (1 ringtone, 2
     * notification, 3 alarm), and on a grant the stored row is set as that sound. Denials and
     * other codes set nothing, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, which the platform returns when the request is
                // interrupted, counts as a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Coming back from the stopped state with an expandable playlist refreshes the ad and resyncs
     * with the manager. A last status of EXPANDED triggers a new expansion, and SAVED a reload of
     * the file with a one-day max age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio197505_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(24 * 60 * 60000);
            }
        }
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Gets the service from the binder's serviceReference. On connect it refreshes the controls,
     * stops blinking when paused, and reconciles playlists. A service with no playlist or an empty
     * one receives this playlist with auto-play off. A service already holding a matching list
     * becomes the source, replacing the activity's instance and the adapter's. A pending start
     * then plays the first row, and the mode indicators are redrawn.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder baseBinder) {
            audioService = (AudioService)((ServiceBinder)baseBinder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                stopBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A different, non-empty service playlist is left alone, so playback of another
                // list continues.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(currentPlaylist)) {
                    // Adopting the service's object means the current index and state changes are
                    // shared by both sides.
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // This is the deferred start that refreshTrackList could not perform before the
                // service was bound.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateModeIndicators();
        }

        // Only the flag is cleared; audioService keeps its last reference.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Binder callbacks for the cache service. On connect it selects this screen's cache file by
     * name; on disconnect it clears the bound flag and the manager task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder baseBinder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)baseBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("Audio197505_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistManagerTask = null;
        }
    };

    /**
     * Reconciles cache records with files on disk and with playback off the UI thread. It returns
     * whether anything changed, so onPostExecute can redraw the list. It reads the playlist and
     * services through the activity field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio197505 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean deleteMissingFiles = CacheSettings.isCachingEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, each row is compared against
                    // AudioItem.empty() instead of the service's item.
                    AudioItem playingItem = isPlayingPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every row, so cancelling in onStop stops it
                    // between rows.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean playing = audioItem.isSameAs(playingItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                // A record marked downloaded loses the mark unless caching is
                                // enabled and its file exists. Example: with caching off, every
                                // downloaded mark is cleared.
                                if (item.downloaded && !(deleteMissingFiles && activity.isCachedFilePresent(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // Queued records are started when auto-download is on, skipping
                                // live streams and items not marked downloadable.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !playing)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's record is then set to STREAMING, PLAYING or PAUSED
                            // from the service state. A stopped service leaves it as it is.
                            if (isPlayingPlaylist && playing) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the downloaded marks are checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(deleteMissingFiles && activity.isCachedFilePresent(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean modified = (Boolean)result;
            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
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
     * Handles the manager's results. LOADED and EXPANDED adopt the manager's playlist with the
     * saved modes, merge it with the service, redraw the list and indicators, and give it to the
     * service if the service had no playlist or a matching one. LOADED also saves it again and
     * refreshes the seek bar, while EXPANDED stops the spinner. NOT_LOADED falls back to an
     * expansion, and an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateServicePlaylist;
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app671081.Audio197505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so the match is checked against
                // the old list.
                updateServicePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio197505_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved modes override whatever the file or expansion carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    // Saving right after a load writes the list back to the file with the current
                    // modes.
                    savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null &&
                            isServicePlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev627090.app671081.Audio197505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved file, the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev627090.app671081.Audio197505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                updateServicePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio197505_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            }
            else if (!"com.mivorio.dev627090.app671081.Audio197505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev627090.app671081.Audio197505.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorValue = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS");
                if (errorValue != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus error = PlaylistStatus.valueOf(errorValue);
                    switch (error) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts in the controls, but only while the service plays this activity's
     * playlist. STATE_CHANGED sets the buttons, blinking and seek bar for the new state and
     * redraws the rows. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED updates the title
     * and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String text;
            String action = intent.getAction();
            if (isServicePlayingPlaylist()) {
                if ("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
                    // valueOf throws NullPointerException when the STATE extra is missing and
                    // IllegalArgumentException for a name that is not a PlaybackState.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Preparing: {
                            if (audioService != null) {
                                text = audioService.getNowPlayingText();
                                setTrackTitle(text);
                            }
                            updatePlayPauseButtons(true);
                            // The time label blinks while preparing and playing, stops blinking on
                            // pause and blinks again on stop.
                            startBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            startBlinking();
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            break;
                        }
                        case Stopped: {
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            startBlinking();
                            // After a stop the title is blanked unless it already shows the
                            // no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev627090.app671081.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text while the service is stopped
                    // becomes an empty title, unless the title already reads no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                }
                else if (!"com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev627090.app671081.broadcast.ERROR".equals(action)) {
                    text = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev627090.app671081.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, shuffling each
     * when switching on. It then updates the indicator, saves the mode under PLAYLIST_MODE for
     * loadShuffleMode and shows the optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toast) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only if its order differs from the newly shuffled
                // activity list, so a shared object is not shuffled a second time. With no
                // activity playlist it is shuffled.
                boolean shuffleService = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (shuffleService) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefEditor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sequential, and any other value, resets the icon and uses the indicator colour. Shuffle
     * keeps the current icon and tints it with the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF shows the repeat icon in the indicator colour, ONE_TRACK the repeat-one icon in the
     * accent, and ALL_TRACKS the repeat icon in the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service and the playlist and redraws the indicator. It saves the mode
     * under REPEAT_MODE for loadRepeatMode and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", repeatMode.name());
                prefEditor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

}
