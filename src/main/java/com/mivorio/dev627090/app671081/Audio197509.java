/*
 * Drives a music-player screen: it builds or loads a playlist of tracks, shows it in a
 * RecyclerView, and passes play, pause, stop, previous, next, seek, shuffle and repeat requests to
 * a bound AudioService, mostly as intents sent through startService. State comes back through
 * broadcast receivers registered in onStart and unregistered in onStop. AudioServiceReceiver
 * updates the title, seek bar and play/pause buttons, and PlaylistManagerReceiver swaps in
 * playlists that Audio197509_PlaylistManager has loaded or expanded. Shuffle and repeat modes live
 * in a shared preferences file and are copied onto both the activity's playlist and the service's.
 * Setting a track as ringtone, notification or alarm sound runs through a write-settings check, a
 * storage permission request and then SetRingtoneService, with the choice carried between steps in
 * pendingRingtoneType and pendingTrackIndex. A track-info dialog fetches metadata in the
 * background, and its fields are kept in instance state across recreation.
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

public class Audio197509 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * True when the track resource arrays need expanding through the playlist manager service
     * instead of being built inline. onCreate uses it to choose between loading asynchronously and
     * building at once, onStop uses it to decide whether to save, and onRestart uses it to decide
     * whether to reload or re-expand.
     */
    private boolean playlistExpandable;
    /**
     * Holds the last text given to setTrackTitle, even when no title view exists yet. It is saved
     * in instance state, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * When true, the next service connection or playlist refresh starts track 0 and then clears
     * the flag, so playback starts automatically at most once. onCreate resets it to false.
     */
    private boolean needsRefresh;
    /**
     * Set while the framework retains a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Toolbar colour received in onToolbarSwatchReady and used as the background of the music
     * controls strip.
     */
    private int swatchColor;
    /**
     * -1 means not yet resolved; onCreate fills it from AppStrings.
     */
    int appNameId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item. It is true only for expandable playlists,
     * and it is restored from instance state so a recreated activity keeps the same menu.
     */
    private boolean refreshActionPending;
    /**
     * Records a request to show the refresh spinner made before the options menu existed.
     * onCreateOptionsMenu honours it once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * -1 when no set-as request is pending; otherwise 1, 2 or 3. requestSetAsPermission and
     * onRequestPermissionsResult map these to ringtone, notification and alarm, and the same
     * values serve as the permission request codes.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position that the pending set-as request applies to, or -1. Together with
     * pendingRingtoneType it survives the trip through the system settings screen and the
     * permission dialog, where only a request code is passed back.
     */
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound only once
     * onServiceConnected runs. onStart checks both so it never binds twice, and onStop unbinds
     * when either is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Connection to the playback service. On connect it reconciles the activity's playlist with
     * whatever playlist the service already holds, so reopening the screen during playback shows
     * the service's current state instead of replacing it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service object, so the activity can call its methods directly
            // as well as sending intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Until now audioService was null, so any earlier refreshSeekBar call left the bar
            // disabled; this call enables it if the service is on this playlist.
            refreshSeekBar();
            // Playback paused on this playlist makes the elapsed-time label blink straight away,
            // matching what the Paused broadcast would do.
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by ours with autoplay off. A
                // non-empty one is adopted only when it matches ours, so a service already playing
                // some other playlist keeps it untouched.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        // The service's instance is adopted instead of ours so that the current
                        // index and playback state are shared by one object, and the adapter is
                        // pointed at it so row highlighting follows the service.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Only reached with a playlist and a service, so the deferred autoplay can
                // actually start.
                if (needsRefresh) {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }
            // Icons are drawn from the stored preferences, not from either playlist, because the
            // preference file is the single record of the user's choice.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference, and onStop uses this
            // flag together with serviceBinding to decide whether to unbind.
            serviceBound = false;
        }
    };
    private boolean cacheServiceBound;
    /**
     * Connection to the cache service. Once connected, the service is pointed at this activity's
     * own cache file, and cacheEntry is dropped again on disconnect.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("Audio197509_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheEntry = null;
        }
    };
    /**
     * Placeholder tint replaced by applyColors in onCreate and again when the toolbar swatch is
     * ready; inactiveColor starts from the same value.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Toast toast = null;
    /**
     * Flipped on every blink tick, so the label's visibility alternates from one tick to the next.
     */
    private boolean blinkVisible = false;
    // Alternately shows and hides the elapsed time label.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The label is looked up lazily by setCurrentTimeText, so ticks before that first
            // lookup do nothing.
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
    /**
     * Self-rescheduling tick: each run copies the service position into the seek bar and time
     * label, then posts itself again one second later only while the service reports playing.
     * Pausing or stopping therefore ends the loop without any explicit removal.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 from getPosition means no position is available, and the label then reads
                    // 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // refreshSeekBar starts this loop the same way, so every call that finds the
                    // service playing adds another pending post.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Bound cache service, or null. Cache-related context actions fall back to startService
     * intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheLoader cacheEntry;
    /**
     * Background reconciliation of cache state; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Feature switches for the track context menu and the options menu, all starting true.
     * onCreateTrackContextMenu and onContextItemSelected both check them, so clearing one both
     * hides the entry and ignores a stale selection of it.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    /**
     * Inflated once when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is open. The dialog's OK and cancel listeners clear it, and
     * onCreate uses it to pick a zero age limit when loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track-info text. It is saved before recreation and reapplied in
     * onPrepareDialog, and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Strings shown by dialog 2. fillTrackInfo writes them, instance state preserves them, and an
     * empty or null string hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. It is saved as
     * GettingTrackInfo so a recreated activity can resume the fetch, and cleared once a result
     * arrives or the fetch is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * Running fetch. Cancelling the progress dialog or destroying the activity cancels it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose metadata came back null or empty, so it is not fetched again.
     * It is volatile because it is written from the metadata callback and read on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text for one track: the title, then up to three details in parentheses
     * joined by commas, then the URI when the item asks for it to be shared, all placed into the
     * listening_to format string. A missing title falls back to the bare URI, with neither details
     * nor the shouldShareUri check.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if ((text == null) || (text.length() <= 0)) {
                if ((item.uri == null) || (item.uri.length() <= 0)) {
                    text = "";
                } else {
                    text = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean have_album = (album != null) && (album.length() > 0);
                boolean have_artist = (artist != null) && (artist.length() > 0);
                boolean have_year = (year != null) && (year.length() > 0);
                // Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)";
                // with only an artist "B" it gives "Song (B)"; with no details the parentheses are
                // left out.
                if ((have_album) || (have_artist) || (have_year)) {
                    text = text + " (";
                    if (have_album) {
                        text = text + album;
                        if (have_artist) {
                            text = text + ", " + artist;
                        }
                        if (have_year) {
                            text = text + ", " + year;
                        }
                    } else if (have_artist) {
                        text = text + artist;
                        if (have_year) {
                            text = text + ", " + year;
                        }
                    } else if (have_year) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (item.shouldShareUri()) {
                    // A space separates the URI from any preceding text, so the result never
                    // starts with a space.
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            }
        }
        return getString(com.mivorio.dev627090.app671081.R.string.listening_to, new Object[]{text});
    }

    /**
     * Storage-permission step of the set-as flow, reached once system settings are writable. It
     * records the request, then either asks for WRITE_EXTERNAL_STORAGE or, if that is already
     * granted, sets the sound at once and clears the pending state. After a system permission
     * prompt, onRequestPermissionsResult finishes the job using the stored index, since the
     * request code carries only the type.
     */
    private void requestSetAsPermission(int requestCode, int position) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = position;
        // Without storage permission, a rationale dialog is shown first when the system asks for
        // one.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Every answer except positive drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type is reused as the request code, so the answer
                                // arrives in onRequestPermissionsResult under the same 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio197509.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(com.mivorio.dev627090.app671081.R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Codes other than 1 to 3 set nothing, but the pending state is still cleared below.
            switch (requestCode) {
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
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with maxAgeMillis as its
     * age limit. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * PlaylistManagerReceiver answers the second by calling expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197509.PlaylistManager.action.LOAD", null, this, Audio197509_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197509_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Turns an item and optional stream metadata into the dialog strings. With real metadata, the
     * title gains the current song after a blank line, and trackInfoShoutcast lists status,
     * current and unique listeners, peak, maximum and bitrate, one per line. With null, or the
     * very object TrackMetadata.empty() returns (compared by reference), only the item title is
     * shown. Artist, album and year are always cleared here, so those sections of dialog 2 stay
     * hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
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
     * Called when a background fetch finishes. It first clears the task and pending item so that a
     * later save does not restore the progress dialog, then posts to the activity's handler, which
     * swaps progress dialog 3 for info dialog 2 filled from the result and scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever drawable the button already has and only applies the active tint.
     * SEQUENTIAL and any other mode reset the drawable and apply the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, stores it under
     * PLAYLIST_MODE, updates the button and optionally shows a toast. With the service absent,
     * only our playlist and the preference change.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist service_playlist;
        if (audioService != null) {
            service_playlist = audioService.getPlaylist();
        } else {
            service_playlist = null;
        }
        if (service_playlist != null) {
            service_playlist.shuffleMode = shuffleMode;
            // The service playlist is reshuffled only when hasSameOrder reports that it differs
            // from ours, or when we have no playlist. If both fields hold the same playlist, the
            // shuffle just done above already applies.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !service_playlist.hasSameOrder(playlist) : true)) {
                service_playlist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // This is the same file and key that loadShuffleMode reads, so the choice survives
        // restarts and is reapplied to every newly built or loaded playlist; commit writes
        // synchronously.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK switches to the repeat-one
     * icon with the active tint, and ALL_TRACKS uses the plain icon with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through the service's own setter rather than
     * through the service's playlist. It is then stored under REPEAT_MODE, where loadRepeatMode
     * reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both permission flows pass listeners that keep the pending set-as request only for
     * BUTTON_POSITIVE and clear it on any other button or on cancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this).b(message).a(clickListener).b(clickListener).a(cancelListener).b().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this activity's playlist, so playback of another playlist still shows play
     * here. Both buttons are looked up lazily and then cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show_pause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show_pause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show_pause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static with an explicit activity so CacheSyncTask can call it from its background thread. It
     * returns false when no cache service is bound or the URL is null or empty; otherwise it
     * checks whether the service's path for that URL exists on disk.
     */
    private static boolean isCachedFile(Audio197509 activity, String url) {
        boolean have_cache_file = false;
        if (activity.audioCacheService != null) {
            if ((url != null) && (url.length() > 0)) {
                String path = activity.audioCacheService.getPath(url);
                File file = new File(path);
                have_cache_file = file.exists();
            }
        }
        return have_cache_file;
    }

    /**
     * True for a non-null URI that differs from the last stream whose metadata fetch came back
     * empty. onPrepareDialog uses it to skip refetching a stream already known to return nothing.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null) && (!uri.equals(lastBadHtml));
    }

    /**
     * First step of the set-as flow when the app cannot yet write system settings. A confirm
     * dialog explains the need, and the positive button opens the system screen for this package
     * with request code 50. onActivityResult then continues with requestSetAsPermission if the
     * permission was granted in the meantime.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = position;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI makes the settings screen open on this app's own entry.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev627090.app671081"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(com.mivorio.dev627090.app671081.R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist new_playlist) {
        if (audioService != null && new_playlist != null) {
            Playlist service_playlist = audioService.getPlaylist();
            if (service_playlist != null) {
                // Both an identical playlist object and a missing service playlist skip the index
                // remapping below; only a different but matching service playlist is remapped.
                Playlist.ensureLoaded();
                if (!service_playlist.equals(playlist)) {
                    // A service playlist that does not match the new one belongs to other content,
                    // so it is left in place and the method returns without handing anything over.
                    if (!service_playlist.matches(new_playlist)) {
                        return;
                    }
                    // The service playlist's own index is preferred. If it is unset, or no longer
                    // points at the item the service is playing, that item is looked up in the new
                    // playlist first by identity and then by URI. Example: the service plays URI X
                    // at index 5 of the old list and the new list holds X at 7, so index 7 becomes
                    // current.
                    int index = service_playlist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(service_playlist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem service_item = audioService.getCurrentItem();
                        if (service_item != null) {
                            index = new_playlist.indexOf(service_item);
                            if (index == -1) {
                                index = new_playlist.indexOfUri(service_item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end leaves the new playlist's current index
                    // unchanged.
                    if (new_playlist.isValidIndex(index)) {
                        new_playlist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state keeps the new playlist's rows showing a track as
                // playing or paused without waiting for the next broadcast.
                new_playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(new_playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused so rapid messages replace each other instead of queueing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * -1 means take the active colour from the text colour of the toolbar theme; if no toolbar
     * theme is set, the previous activeColor stays. Any other value is used directly. The inactive
     * colour is derived from the active one through the toolbar theme, or equals it when there is
     * no theme.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, com.mivorio.dev627090.app671081.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, com.mivorio.dev627090.app671081.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }
        // Transport icons, title and time labels take the active colour. Shuffle and repeat take
        // the inactive one here, but updateShuffleIcon and updateRepeatIcon recolour them to match
        // their modes.
        ImageView playIcon = (ImageView) findViewById(com.mivorio.dev627090.app671081.R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(com.mivorio.dev627090.app671081.R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(com.mivorio.dev627090.app671081.R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeColor);
        }
        TextView currentTimeText = (TextView) findViewById(com.mivorio.dev627090.app671081.R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(com.mivorio.dev627090.app671081.R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(com.mivorio.dev627090.app671081.R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(com.mivorio.dev627090.app671081.R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(com.mivorio.dev627090.app671081.R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(com.mivorio.dev627090.app671081.R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    /**
     * Last step of the set-as flow. It needs mounted external storage, a playlist and a valid
     * position. Live streams are refused. A phone ringtone is refused on devices without
     * telephony, though notification and alarm sounds are still allowed there. On success it hands
     * the item, the playlist folder and the RingtoneManager type to SetRingtoneService, whose
     * reply is broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // ringtoneType must be one of the three RingtoneManager types, because
                        // getRingtoneTypeName throws for anything else.
                        Toast.makeText(this, getString(com.mivorio.dev627090.app671081.R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if ((!hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, com.mivorio.dev627090.app671081.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev627090.app671081.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev627090.app671081.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.mivorio.dev627090.app671081.R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.mivorio.dev627090.app671081.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes position current in our playlist, then, if the adapter has an item there and a service
     * exists, hands the whole playlist to the service with autoplay off and sends the play action
     * carrying the index. recyclerView must already be set, which onCreate does before any caller
     * can run.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Dropping the cached title view makes the next refreshSeekBar reload the now-playing
            // text from the service.
            titleView = null;
            // With the service object still held but unbound (for example after
            // onServiceDisconnected), the same intent is used to bind again, and
            // onServiceConnected refreshes the seek bar later.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.mivorio.dev627090.app671081.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(com.mivorio.dev627090.app671081.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(com.mivorio.dev627090.app671081.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(com.mivorio.dev627090.app671081.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Rebuilds the playlist from resource arrays inside the playlist manager service. An expander
     * carrying the id, stored modes and owner class, with no tracks added here, is published as
     * the manager's current playlist. The service then gets the resource ids of files, titles,
     * descriptions and types and is told to save afterwards. The result arrives as
     * PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING; either one hides the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197509.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio197509_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio197509/playlist_671081_627090_197509";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio197509_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev627090.app671081.R.array.Audio197509_track_files);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev627090.app671081.R.array.Audio197509_track_titles);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev627090.app671081.R.array.Audio197509_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev627090.app671081.R.array.Audio197509_track_types);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197509_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * statusText is updated even when the title view cannot be found, so saved state and the
     * Stopped handling still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(com.mivorio.dev627090.app671081.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row savePlaylistState stored, or row 0 if none was stored.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev627090.app671081.R.layout.audio_list_row_audio197509));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending autoplay starts track 0 only when the service is stopped, or paused on a
            // different playlist. It is never forced over something already playing, yet the flag
            // is cleared either way.
            if ((needsRefresh) && (playlist != null) && (audioService != null)) {
                boolean is_same_playing = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !is_same_playing)) {
                    playTrackAt(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. Enum.valueOf throws IllegalArgumentException if
     * the stored name is not a constant. The fallback chain below runs only when
     * getSharedPreferences returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same scheme as loadRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Writes scroll position, playback state and current track to getPreferences, the activity's
     * private file, which is separate from the shared mode file. If no row is fully visible, the
     * -1 result is stored as 0. Nothing is saved without a layout manager.
     */
    private void savePlaylistState() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Compares our playlist with the service's using Playlist.matches. It is false whenever either
     * side is null, which makes most UI updates in this class ignore playback of other playlists.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing_current = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist serving_playlist = audioService.getPlaylist();
            playing_current = playlist.matches(serving_playlist);
        }
        return playing_current;
    }

    /**
     * Runtime write-settings permission exists only from API 23 (M); on older devices this is
     * always true.
     */
    private boolean canWriteSettings() {
        boolean can_write = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can_write = Settings.System.canWrite(this);
        }
        return can_write;
    }

    /**
     * Assumes a phone unless telephony reports PHONE_TYPE_NONE, so a missing TelephonyManager also
     * counts as a phone.
     */
    private boolean hasPhoneService() {
        boolean has_phone = true;
        TelephonyManager tel_mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tel_mgr != null) {
            int type = tel_mgr.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                has_phone = false;
            }
        }
        return has_phone;
    }

    /**
     * Swaps the refresh icon for an indeterminate progress layout. If the menu is not built yet,
     * the request is remembered for onCreateOptionsMenu instead.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, com.mivorio.dev627090.app671081.R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call, because onStop clears it. The bar is enabled only
     * when the service exists and is on our playlist. It then takes the service duration as its
     * maximum, shows position and total time, starts the one-second progressUpdater loop while
     * playing, and installs a listener that seeks only for user drags. Called from onStart, after
     * binding, after playlist loads and on the Playing broadcast.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(com.mivorio.dev627090.app671081.R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The now-playing text is fetched only when the title view cache is empty,
                    // which playTrackAt and onStop arrange.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    // -1 from getPosition or getDuration means unknown, and 0:00 is shown instead.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The fromUser check keeps this class's own setProgress calls from looping
                        // back into seekTo.
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // The label follows the drag even when the service is on another
                            // playlist and no seek is sent.
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes our playlist as the manager's current one and asks it to save to the same JSON
     * file loadPlaylist reads. The PLAYLIST_SAVED broadcast that follows is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197509.PlaylistManager.action.SAVE", null, this, Audio197509_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197509_playlist.json");
        Audio197509_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.mivorio.dev627090.app671081.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.mivorio.dev627090.app671081.R.string.audio_context_menu_title);
            }
            if ((showRingtoneAction) && (hasPhoneService())) {
                menu.add(1, position, 0, com.mivorio.dev627090.app671081.R.string.audio_context_menu_ringtone);
            }
            if (showNotificationAction) {
                menu.add(2, position, 0, com.mivorio.dev627090.app671081.R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmAction) {
                menu.add(3, position, 0, com.mivorio.dev627090.app671081.R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(4, position, 0, com.mivorio.dev627090.app671081.R.string.audio_context_menu_share);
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

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen classes come from a string array resource, not from code.
        return getResources().getStringArray(com.mivorio.dev627090.app671081.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared helper for the "material"
        // key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one used to open the write-settings screen. On return, the permission
     * is read again through canWriteSettings rather than taken from resultCode, and the flow moves
     * on to the storage-permission step only while both pending values are still set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            } else if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                requestSetAsPermission(pendingRingtoneType, pendingTrackIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control strip. Play hands the whole playlist to the service and sends our current
     * index, or 0 without a playlist, with player type 0. Pause and stop send the matching
     * actions. All of these do nothing until the service has connected.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == com.mivorio.dev627090.app671081.R.id.play) {
                if (audioService != null) {
                    int idx = 0;
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) idx = playlist.getCurrentIndex();
                    intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", idx);
                    intent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == com.mivorio.dev627090.app671081.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == com.mivorio.dev627090.app671081.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == com.mivorio.dev627090.app671081.R.id.prev) {
                // When the service plays our playlist, previous and next go to the service.
                // Otherwise only our playlist's cursor moves and the rows redraw, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev627090.app671081.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == com.mivorio.dev627090.app671081.R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev627090.app671081.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == com.mivorio.dev627090.app671081.R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode
                // rather than from either playlist.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String toastText = getString(com.mivorio.dev627090.app671081.R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, toastText);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String toastText = getString(com.mivorio.dev627090.app671081.R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, toastText);
                }
            } else if (viewId == com.mivorio.dev627090.app671081.R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                String toastText;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toastText = getString(com.mivorio.dev627090.app671081.R.string.repeating_current_song);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(com.mivorio.dev627090.app671081.R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        toastText = getString(com.mivorio.dev627090.app671081.R.string.repeat_is_off);
                        setRepeatMode(repeatMode, toastText);
                        break;
                }
            }
        }
    }

    /**
     * The position comes from the item id and the action from the group id. A position of -1, or
     * an unknown group, goes to super. Every handled group returns true, even where nothing
     * happened because a guard failed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (showRingtoneAction) {
                        // With settings already writable, the flow skips the explanation dialog
                        // and goes straight to the storage-permission step.
                        if (canWriteSettings()) {
                            requestSetAsPermission(1, position);
                            break;
                        }
                        requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    if (showNotificationAction) {
                        if (canWriteSettings()) {
                            requestSetAsPermission(2, position);
                            break;
                        }
                        requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    if (showAlarmAction) {
                        if (canWriteSettings()) {
                            requestSetAsPermission(3, position);
                            break;
                        }
                        requestWriteSettingsPermission(3, position);
                    }
                    break;
                case 4:
                    if (showShareItem) {
                        // The share text is built the same way as the options-menu share. If it is
                        // empty, it falls back to the listening_to string with the app name
                        // resolved from appNameId.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String text = describeTrack(item);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            break;
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.type.isLiveStream();
                            // The dialog id 3 prepared in onPrepareDialog starts the fetch, so the
                            // item is stored first for it to find.
                            pendingTrack = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a downloadable, non-live item with and without
                // autoplay. They call the bound cache service directly, or otherwise send a
                // DOWNLOAD intent that starts the service.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", true);
                            startService(intent);
                            break;
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", false);
                            startService(intent);
                            break;
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                            break;
                        }
                    }
                    break;
                // Groups 14 and 15 both simply play the chosen row.
                case 14:
                    playTrackAt(position);
                    break;
                case 15:
                    playTrackAt(position);
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing, so selecting another row does nothing.
                    if (audioService != null && playlist != null) {
                        boolean do_it = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (do_it) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            break;
                        }
                        break;
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean do_it = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (do_it) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            break;
                        }
                        break;
                    }
                    break;
                case 18:
                    // Restart seeks the service to 0 when the row is current and playing here, and
                    // in every case resets the stored progress for the row's URI in the cache
                    // service. The rows redraw only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean do_it = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (do_it) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file, directly through the bound cache service or else
                // by sending a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", item.uri);
                            startService(intent);
                            break;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setToolbarTitle(com.mivorio.dev627090.app671081.R.string.Audio197509_activity_title);
        // The music controls come from a ViewStub. If inflation yields nothing, the stub is hidden
        // so it takes no space.
        ViewStub controlsStub = (ViewStub) findViewById(com.mivorio.dev627090.app671081.R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(com.mivorio.dev627090.app671081.R.layout.music_controls);
            // View.NO_ID leaves the inflated root's own id in place instead of replacing it with a
            // stub-specific id.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev627090.app671081.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev627090.app671081.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(com.mivorio.dev627090.app671081.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.mivorio.dev627090.app671081.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(com.mivorio.dev627090.app671081.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(com.mivorio.dev627090.app671081.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler and its layout manager must exist before any playlist refresh, because
        // playTrackAt, the receivers and refreshPlaylistView read them without null checks.
        recyclerView = (RecyclerView) findViewById(com.mivorio.dev627090.app671081.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppStrings.getLabelId(this);
        }
        boolean restoringTrackInfo = false;
        // Restores the track-info state. A saved pending track counts as restoring even when the
        // info dialog itself was not showing, which matters for the age limit chosen below.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedState.getString("LastBad7Html");
            AudioItem item = savedState.getParcelable("GettingTrackInfo");
            if (item != null) {
                restoringTrackInfo = true;
            }
            pendingTrack = item;
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            String title = statusText;
            if (title != null) {
                setTrackTitle(title);
            }
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        needsRefresh = false;
        // When the manager is not already loading, an expandable playlist is requested
        // asynchronously and arrives through PlaylistManagerReceiver, while a fixed one is built
        // inline from the resource arrays and shown at once.
        if (!Audio197509_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev627090.app671081.R.array.Audio197509_track_types,
                    com.mivorio.dev627090.app671081.R.array.Audio197509_track_files);
            if (playlistExpandable) {
                refreshActionPending = true;
                long max_millisecs = 0L;
                // Normal starts accept a saved playlist up to 86400000 ms (24 hours) old. While
                // track info is shown or being restored, 0 is passed instead.
                if (!showingTrackInfo && !restoringTrackInfo) {
                    max_millisecs = 86400000L;
                }
                loadPlaylist(max_millisecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio197509/playlist_671081_627090_197509";
                expander.addTracks(this, com.mivorio.dev627090.app671081.R.array.Audio197509_track_files,
                        com.mivorio.dev627090.app671081.R.array.Audio197509_track_titles,
                        com.mivorio.dev627090.app671081.R.array.Audio197509_track_descriptions,
                        com.mivorio.dev627090.app671081.R.array.Audio197509_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // When a load is already running it is not restarted, since its broadcast will deliver
            // the playlist. Only a fresh start recomputes whether the refresh action is needed.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev627090.app671081.R.array.Audio197509_track_types,
                        com.mivorio.dev627090.app671081.R.array.Audio197509_track_files);
                refreshActionPending = this.playlistExpandable;
            }
            if (Audio197509_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev627090.app671081.R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyColors to derive its colours from the toolbar theme until
        // onToolbarSwatchReady supplies a real colour.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops the fetch and forgets the pending track,
                        // so a later save does not resume it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(onCancelListener);
                dialog = progressDialog;
                break;
            }
            case 2: {
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView =
                        LayoutInflater.from(this).inflate(com.mivorio.dev627090.app671081.R.layout.audio_track_info, null);
                DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both dismissal paths clear the flag so that a recreated activity does
                        // not reopen the dialog.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView).a(onOkClickListener)
                        .a(onCancelListener).b();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is pinned to the action bar when enabled and removed otherwise. The refresh item is
     * kept only for expandable playlists, and a spinner requested before the menu existed is shown
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem share_item = menu.findItem(R.id.share);
            if (share_item != null) {
                share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share_item != null) {
                    share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share_item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshActionPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch here prevents a late result from posting dialog changes to a
        // destroyed activity. Clearing audioService makes later null checks skip the service.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        Intent intent = null;
        switch (menuItem.getItemId()) {
            case R.id.share:
                // Share text prefers the service's now-playing text unless it equals no_track,
                // adding the current item's URI when that item asks for it. Without a loaded track
                // it describes our playlist's current item instead. This uses the service even
                // when it is playing a different playlist.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current_item = audioService.getCurrentItem();
                    if (current_item != null && current_item.shouldShareUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current_item.uri;
                    }
                } else {
                    if (playlist != null) {
                        int cur_index = playlist.getCurrentIndex();
                        if (cur_index != -1) {
                            text = describeTrack(playlist.getCurrentItem());
                        }
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion so refreshPlaylistView can return
                // to it when the expanded playlist arrives.
                savePlaylistState();
                expandPlaylist();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Shuffle menu choices report unhandled, so super also sees the selection after
                // the mode is applied.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices apply only with a loaded playlist; without one they fall through
                // to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                // This item only ever shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state are saved every time the screen leaves the
        // foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Dialog 3 starts the fetch for pendingTrack. Live streams use MetadataFetchTask unless their
     * URI last returned nothing. Asset tracks are opened from the APK with the playlist folder
     * prefixed, for example folder "sounds" and URI "a.mp3" give "sounds/a.mp3". Other tracks use
     * RemoteTrackInfoTask. Each path ends in showTrackInfo, which swaps in dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrack = item;
                            MetadataFetchTask.LoadCallback info_listener = new MetadataFetchTask.LoadCallback() {
                                @Override
                                public void onLoaded(TrackMetadata metadata) {
                                    if (metadata == null || metadata == TrackMetadata.empty()) {
                                        // A null or empty result marks this stream so the next
                                        // request shows empty info at once instead of fetching
                                        // again.
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String streamUri, int errorCode) {
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(info_listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // A stream already known to return nothing goes straight to the info
                            // dialog with empty metadata.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrack = item;
                        TrackInfoListener info_listener = new Audio197509TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(info_listener);
                            trackInfoTask = assetTask;
                            try {
                                String full_path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    full_path = folder + "/" + full_path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(full_path);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ioe) {
                                // A missing asset abandons the fetch and closes the progress
                                // dialog.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    // Removal is posted to the handler so it runs after the
                                    // current showDialog call has returned.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(info_listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            // Dialog 2 fills each optional section (artist, album, year, trackInfoShoutcast and
            // description) by showing its heading, divider and text together, or hiding all three
            // when the string is null or empty. An empty title falls back to track_has_no_title.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title_text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title_text != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title_text.setText(trackInfoTitle);
                        } else {
                            title_text.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // Scrolling is posted so it runs after the new text has been laid
                                // out; otherwise the saved offset could exceed the content height
                                // and be clamped.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, so changes made from the control strip are reflected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem mode_item = sub.findItem(itemId);
                if (mode_item != null) {
                    mode_item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int itemId;
                switch (repeatMode) {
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
                MenuItem mode_item = sub.findItem(itemId);
                if (mode_item != null) {
                    mode_item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 finish the set-as request for the stored position when the first result is
     * granted. A denial does nothing. The pending state is cleared afterwards in every case,
     * including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. A manager status of EXPANDED triggers
     * another expansion, and SAVED reloads with a 24-hour age limit; any other status leaves
     * things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio197509_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those onCreate reads, including LastBad7Html. The scroll
     * offset is taken from the live dialog view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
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
        outState.putBoolean("NeedRefreshAction", refreshActionPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds with a START intent to SoundboardService, and onServiceConnected treats the bound
     * object as an AudioService. Each receiver is registered only if its field is null, and onStop
     * clears the fields again, so every start and stop pair registers and unregisters exactly
     * once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev627090.app671081.audio.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev627090.app671081.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev627090.app671081.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev627090.app671081.Audio197509.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev627090.app671081.Audio197509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev627090.app671081.Audio197509.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev627090.app671081.Audio197509.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev627090.app671081.Audio197509.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Updates the seek bar right away; if the service is not connected yet, this leaves the
        // bar disabled until onServiceConnected calls it again.
        refreshSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving one.
        if ((playlistExpandable) && (!Audio197509_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds whenever a bind was started, even if it never connected, and resets both flags
        // so the next onStart binds afresh.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (blinker != null) {
            blinker.stop();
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
        // Cached views are dropped so that refreshSeekBar and setTrackTitle look them up again
        // after restart.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A toolbar colour of -1 leaves the controls background unchanged. titleColor goes to
     * applyColors, where -1 again means derive the colour from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        if (toolbarColor != -1) {
            swatchColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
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

    /**
     * Receives playlist manager results. LOADED and EXPANDED both adopt the manager's current
     * playlist, reapply the stored modes, reconcile it with the service and refresh the list and
     * icons. NOT_LOADED falls back to expansion. ERROR hides the spinner for ERROR_EXPANDING, and
     * SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app671081.Audio197509.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true only when the service
                // exists and its playlist is null or matches the old one, that is, when the
                // service was not busy with other content.
                boolean reset_service_playlist = !((audioService == null) ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeat = loadRepeatMode();
                Playlist.ShuffleMode shuffle = loadShuffleMode();
                Playlist new_playlist = Audio197509_PlaylistManager.getCurrentPlaylist();
                if (new_playlist != null) {
                    playlist = new_playlist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // A freshly loaded playlist is saved back at once; the expanded path skips
                    // this because the manager was already told to save after expanding.
                    savePlaylist();
                    if (reset_service_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshSeekBar();
                    // If the service is paused on the new playlist, the time label starts blinking
                    // as if the Paused broadcast had just arrived.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev627090.app671081.Audio197509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev627090.app671081.Audio197509.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean reset_service_playlist = !((audioService == null) ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeat = loadRepeatMode();
                Playlist.ShuffleMode shuffle = loadShuffleMode();
                Playlist new_playlist = Audio197509_PlaylistManager.getCurrentPlaylist();
                if (new_playlist != null) {
                    playlist = new_playlist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (reset_service_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.mivorio.dev627090.app671081.Audio197509.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev627090.app671081.Audio197509.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status_name = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS");
                if (status_name != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // for an unknown name.
                    PlaylistStatus status = PlaylistStatus.valueOf(status_name);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every service broadcast is ignored unless the service is playing our playlist, so another
     * playlist's playback never changes this screen's title, bar or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED".equals(action)) {
                    String state_name = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name an AudioService.PlaybackState constant; valueOf
                    // throws for null or an unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(state_name);
                    switch (state) {
                        // Preparing shows the new title, switches to the pause button, stops
                        // blinking and resets position to 0:00 before playback begins.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is blanked unless it already shows no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing calls refreshSeekBar, which restarts the one-second progress
                            // loop that ended when playback paused or stopped.
                            refreshSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the playing or paused marker
                    // moves with the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev627090.app671081.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text_status =
                            intent.getStringExtra("com.mivorio.dev627090.app671081.extra.NOW_PLAYING_TEXT");
                    // Empty now-playing text shows no_track. While the service is stopped, new
                    // text is blanked unless the title already shows no_track.
                    if ((text_status == null) || (text_status.length() == 0)) {
                        text_status = getString(com.mivorio.dev627090.app671081.R.string.no_track);
                    } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(com.mivorio.dev627090.app671081.R.string.no_track)))) {
                        text_status = "";
                    }
                    setTrackTitle(text_status);
                } else if (!"com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev627090.app671081.broadcast.ERROR".equals(action)) {
                    // Playback errors replace the title with the service's message.
                    String error = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with what the
     * service is playing. activity must be assigned before execute, because every step reads the
     * activity's fields from the background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio197509 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when a change was made and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if ((!isCancelled()) && (changed) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Background pass over the playlist that stops early when cancelled. It returns a
                // Boolean that tells onPostExecute whether any cache record changed.
                boolean auto_delete = CacheSettings.isCachingEnabled();
                boolean auto_download = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean is_playing_current_playlist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Tracks of other playlists are compared with AudioItem.empty(), so no item
                    // counts as current unless the service is playing this playlist.
                    AudioItem current_item = is_playing_current_playlist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int nItems = activity.playlist.size();
                    for (int nItem = 0; nItem < nItems; ++nItem) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(nItem);
                        if (item != null) {
                            String url = item.uri;
                            boolean is_current = item.isSameAs(current_item);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean no_file = false;
                                    // A downloaded record keeps its downloaded flag only when
                                    // caching is enabled and its file exists on disk; otherwise
                                    // the flag is cleared.
                                    if (auto_delete && isCachedFile(activity, url)) {
                                        no_file = true;
                                    }
                                    if (!no_file) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cache_state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // sent for download without autoplay.
                                if (auto_download && cache_state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((cache_state == CacheItem.CacheState.PLAYING) || (cache_state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current item is set back to STOPPED.
                                    if (!is_playing_current_playlist || !is_current) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, depending on whether it streams, and PAUSED while
                            // paused.
                            if (is_playing_current_playlist && is_current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the downloaded flags are reconciled and
                    // playback states are left alone.
                    int nItems = activity.playlist.size();
                    for (int nItem = 0; nItem < nItems; ++nItem) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(nItem);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cache_item = activity.audioCacheService.getItem(url);
                                if (cache_item.downloaded) {
                                    boolean no_file = false;
                                    if (auto_delete && isCachedFile(activity, url)) {
                                        no_file = true;
                                    }
                                    if (!no_file) {
                                        activity.audioCacheService.setDownloaded(url, false);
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
    }
}
