/*
 * Shows a fixed list of audio tracks and drives their playback through a bound player service,
 * with shuffle, repeat, sharing, caching and setting a track as ringtone, notification or alarm
 * sound. The playlist is either built at once from resource arrays or, when expandable, loaded or
 * expanded by a separate playlist manager service that answers through broadcasts to
 * PlaylistManagerReceiver. onStart binds the player and registers three receivers, and onStop
 * saves, unbinds and unregisters them. Shuffle and repeat modes live in a named preferences file
 * and are read again on each toggle. Track info runs progress dialog 3 with a background fetch,
 * then shows dialog 2.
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

public class Audio197499 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * One helper shared by all instances of this class; isParentReachable passes it this activity
     * and a fixed key.
     */
    private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();
    /**
     * True when the track arrays describe a playlist that the playlist manager must load or
     * expand. It decides whether onStop saves the playlist and whether onRestart reloads it, and
     * it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshList or player connection starts track 0 and then clears the flag;
     * onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which clears it.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a showProgress call made before the refresh menu item existed. onCreateOptionsMenu
     * applies the spinner once it finds the item, and the flag is kept in the saved state so a
     * rotation during expansion still shows it.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists;
     * otherwise onCreateOptionsMenu removes the item and refreshMenuItem stays null, so
     * showProgress only records progressPending.
     */
    private boolean needRefreshAction;
    private int toolbarColor;
    /**
     * -1 until onCreate looks up the label id; both share paths use it for the fallback text when
     * the built text is empty.
     */
    int appNameId = -1;
    /**
     * True while track info dialog 2 is up. Its click and cancel listeners clear it, and it is
     * saved so onPrepareDialog can fill the dialog again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The pending sound request: code 1, 2 or 3 for ringtone, notification or alarm, with the list
     * position in pendingRequestArg. Both are -1 when nothing is pending. They carry the request
     * across the write-settings screen, the rationale dialog and the permission callback, and
     * every exit path resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    private Playlist playlist;
    /**
     * Read again from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean cacheBound;
    /**
     * A single Toast reused by showToast, so quick repeated taps replace the text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Non-null only while registered: onStart creates and registers each receiver and onStop
     * unregisters it and sets the field back to null, so a second onStart never registers twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Starts at a fixed value until applyThemeColors replaces it; tints the main controls, and the
     * shuffle or repeat icon when that mode is on.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons while their mode is off, derived from activeColor by
     * applyThemeColors.
     */
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set by onServiceConnected, and bindRequested covers the time between
     * bindService and that callback. onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Found again by updateSeekBar and resetSeekBar and cleared in onStop, so a view from an old
     * layout is not updated later.
     */
    private SeekBar seekBar;
    private AudioCacheLoader cacheHelper;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view. playTrack and onStop null it so that the next updateSeekBar writes the
     * title from the service again.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Feature switches for the track context menu and the share action; an entry is only added,
     * and only acts, while its switch is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused-time blink: the blink runnable shows the elapsed time when true and
     * hides it when false, then flips the value.
     */
    private boolean blinkOn = false;

    /**
     * Builds the share text for one item. With a title, any non-empty artist, album and year
     * follow in brackets, comma separated in that order; title Song, artist Ann, no album and year
     * 1999 give Song (Ann, 1999), and with no details just Song. When the item asks for its uri to
     * be shared, the uri follows after a space. Without a title the uri alone is used, and a null
     * item or one with neither title nor uri gives an empty text. The result is always passed
     * through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }

                if (item.shouldShareUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }

        return this.getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Second step of setting a sound, run once write-settings access is available. The request is
     * stored first, because both the rationale dialog and onRequestPermissionsResult read it
     * later. With storage permission already granted the sound is set at once for codes 1 to 3 and
     * the request cleared; any other code sets nothing but still clears it.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = position;
        // Without the grant, the storage permission must be requested first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the user sees the explanation first and the
            // request only follows a positive answer; otherwise the request goes out directly with
            // the same code, which onRequestPermissionsResult maps back to the sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button goes on to request the permission. It reuses
                        // the stored code because the dialog outlives this call.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio197499.this.pendingRequestCode = -1;
                                Audio197499.this.pendingRequestArg = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio197499.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio197499.this.pendingRequestCode);
                                break;
                            default:
                                Audio197499.this.pendingRequestCode = -1;
                                Audio197499.this.pendingRequestArg = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio197499.this.pendingRequestCode = -1;
                        Audio197499.this.pendingRequestArg = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    this.setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingRequestArg = -1;
        }

    }

    /**
     * Asks the playlist manager to load the saved playlist file, accepting it only if younger than
     * maxAgeMillis. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter makes PlaylistManagerReceiver expand the playlist from the resource arrays. onCreate
     * and onRestart pass 86400000 ms, which is one day, or onCreate passes 0 when track info was
     * open.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197499.PlaylistManager.action.LOAD", null, this, Audio197499_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197499_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Fills the fields that onPrepareDialog shows in dialog 2. Metadata that is null, or the very
     * object TrackMetadata.empty() returns, gives just the item title and an empty listener block.
     * Otherwise a non-empty song title goes under the item title after a blank line, so Radio and
     * Now Song give Radio, an empty line, then Now Song, and the status, listener, peak, maximum
     * and bitrate lines form the shoutcast text. Artist, album and year are always emptied, and
     * the description comes from the item.
     */
    private void setTrackInfoText(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                            ? this.getString(R.string.metadata_status_online)
                            : this.getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }
    /**
     * Texts shown by dialog 2, kept in the saved state so the dialog can be filled again after
     * recreation without fetching anything.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;

    /**
     * Called by the fetch callbacks with a result or an empty result. Clearing trackInfoTask and
     * trackInfoItem first marks the fetch as finished, so onSaveInstanceState no longer saves a
     * pending request. The dialog work is posted to the handler, which belongs to the thread that
     * created the activity; without a handler nothing is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is discarded before the info dialog appears, and the
                    // scroll offset starts at the top for the new content.
                    Audio197499.this.removeDialog(3);
                    Audio197499.this.setTrackInfoText(item, metadata);
                    Audio197499.this.trackInfoScrollY = 0;
                    Audio197499.this.showingTrackInfo = true;
                    Audio197499.this.showDialog(2);
                    Audio197499.this.isNewHtml(item.uri);
                }
            });
        }

    }
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; set from the context menu choice and cleared by
     * showTrackInfo or a failure, and saved so onCreate knows a fetch was pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can cancel it; null
     * when none runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose status fetch failed. isNewHtml compares against it so the same
     * failing address is not fetched again; volatile because the fetch error callback writes it.
     * It is kept in the saved state.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of dialog 2, read in onSaveInstanceState and applied again in
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;

    /**
     * Applies a shuffle mode to this activity's playlist and to the copy the player holds, then
     * persists it. The local list is shuffled first, and the service copy is only shuffled again
     * when hasSameOrder reports that its order differs from the local list. The mode name is
     * committed under PLAYLIST_MODE, which loadShuffleMode reads on every toggle. A null or empty
     * message shows no toast, which the menu paths rely on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    if (!servicePlaylist.hasSameOrder(this.playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(mode);
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Only SHUFFLE keeps the current drawable and tints it active; every other mode sets the plain
     * shuffle drawable and tints it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * OFF and any other unlisted mode show the plain repeat drawable in the inactive tint,
     * ONE_TRACK switches to the repeat-one drawable, and ALL_TRACKS shows the plain drawable in
     * the active tint, so the three modes look different.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * Unlike shuffle, the service is told through setRepeatMode instead of by changing its
     * playlist, then the local playlist, the icon and the REPEAT_MODE preference follow. The
     * stored value is what the repeat button and the menu read next, so the cycle continues from
     * it even when no playlist or service exists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Callers pass one click listener that switches on the button code and a cancel listener that
     * clears the pending request, so a positive answer proceeds while a negative answer, any other
     * button or a cancel resets pendingRequestCode and pendingRequestArg.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.c.a(this)).b(message).a(listener).b(listener).a(cancelListener).b().show();
    }

    /**
     * The pause button is shown only while playing on this activity's playlist; otherwise the play
     * button is shown. Exactly one of the two is visible.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause;
        if (playing && this.isPlaybackActive()) {
            showPause = true;
        } else {
            showPause = false;
        }

        // Buttons are found lazily and kept in fields; a missing view is skipped, so this never
        // fails on a layout without them.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the file at the
     * service's path for that uri exists on disk. CacheSyncTask uses it to clear the downloaded
     * flag of rows whose file is gone.
     */
    private boolean isCachedFile(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
    }

    /**
     * Whether a stream status page is worth fetching: true for a non-null uri other than the last
     * one that failed. A null uri gives false, so onPrepareDialog shows empty info without
     * fetching.
     */
    private boolean isNewHtml(String uri) {
        boolean isNew;
        if (uri != null && !uri.equals(this.lastBadHtml)) {
            isNew = true;
        } else {
            isNew = false;
        }

        return isNew;
    }

    /**
     * Null or empty messages are ignored.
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

    /**
     * First step of setting a sound when the app cannot yet write system settings. The request is
     * stored, then a confirmation dialog explains why; a positive answer opens the system screen
     * for this package with request code 50, and onActivityResult resumes from there. A negative
     * answer, any other button or a cancel drops the request.
     */
    private void requestWriteSettings(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio197499.this.pendingRequestCode = -1;
                        Audio197499.this.pendingRequestArg = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev627090.app671081"));
                        Audio197499.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio197499.this.pendingRequestCode = -1;
                        Audio197499.this.pendingRequestArg = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio197499.this.pendingRequestCode = -1;
                Audio197499.this.pendingRequestArg = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the bound player without losing its place. When the
     * service holds a playlist that is not the activity's own but matches the loaded one, the
     * index is recomputed: the service's own index stays if it still points at the item being
     * played, otherwise the item is searched in the loaded list, first as an item and then by uri.
     * If that item sits at 4 in the loaded list, the loaded list's current index becomes 4. A
     * service playlist that does not match returns early and is left alone.
     */
    private void syncPlaylist(Playlist loaded) {
        if (this.audioService != null && loaded != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureLoaded();
                if (!current.equals(this.playlist)) {
                    if (!current.matches(loaded)) {
                        return;
                    }

                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }

                // The loaded list takes over the service's playback state whether or not the index
                // was recomputed, including when the service holds the activity's own playlist.
                loaded.playbackState = this.audioService.getPlaybackState();
            }

            // Reached when the service had no playlist, had the activity's own, or had one
            // matching the loaded list; startIndex is reset to 0 after the hand-over, as in the
            // other places that call setPlaylist.
            this.audioService.setPlaylist(loaded);
            this.audioService.startIndex = 0;
        }

    }

    /**
     * Final step of setting a sound, after both grants. It checks in order that external storage
     * is mounted, a playlist exists, the position is valid, the item is not a live stream and, for
     * ringtones only, that the device has a phone radio; the first failing check shows a long
     * toast. When all pass, SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void setRingtone(int position, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if (this.hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Recolors the player controls. A color of -1 means take the active color from the toolbar
     * theme's text color; if the theme attribute is missing, activeColor keeps its previous value.
     * The inactive color starts equal to the active one and becomes the theme's inactive variant
     * when a toolbar theme exists. Play, pause, previous, next, title and both times get the
     * active color; shuffle and repeat get the inactive one until restoreModes or a toggle tints
     * them again.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                this.activeColor = ThemeUtils.getTextColor(themedContext);
            }
        } else {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            this.inactiveColor = ThemeUtils.getInactiveColor(themedContext, this.activeColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

    }

    /**
     * Like setCurrentTime, the view is found once and reused, and nothing happens if the layout
     * lacks it.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Starts playback of the row at position. The index is set on the local playlist, the item is
     * read from the adapter to make sure the row exists, and the whole playlist goes to the
     * service with autoplay off before a play intent names the track index. It needs both a row
     * item and a connected service; otherwise only the local index moves.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(position);
        } else {
            item = null;
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view makes the next updateSeekBar write the title from the
            // service, since that method only sets the title when this field is null.
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                // Binding is requested here when the service is not yet bound; onServiceConnected
                // then updates the seek bar.
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    private AudioService audioService;
    /**
     * Maps a RingtoneManager type to its display name for toasts. Only the ringtone, notification
     * and alarm types are accepted; any other value throws IllegalArgumentException, and the
     * callers here pass only those three.
     */
    private String getSoundTypeName(int type) {
        String name;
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

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A playlist with
     * the stored shuffle and repeat modes and this class as owner is set as the manager's current
     * playlist before the service starts, and the intent names the file, title, description and
     * type arrays and asks for the result to be saved under the file name loadPlaylist reads. The
     * refresh spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197499.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio197499_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio197499/playlist_671081_627090_197499";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.loadShuffleMode();
        expander.repeatMode = this.loadRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio197499_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID", R.array.Audio197499_track_files);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio197499_track_titles);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio197499_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio197499_track_types);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197499_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showProgress();
    }

    /**
     * statusText keeps the last title even when the view is missing; it is saved across recreation
     * and compared with the no_track text to decide whether a stop clears the title.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    /**
     * Shows this.playlist in the list, creating the adapter the first time and swapping its
     * playlist afterwards, then scrolls to the position savePlaylistState stored. It starts track
     * 0 when refreshPending is set and the service is stopped, or is paused on a different
     * playlist; a service playing anything, or paused on this list, is left alone. refreshPending
     * is cleared once a playlist and a service exist.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio197499));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences is private to this activity and separate from the named file that
            // holds the modes; listIndex defaults to 0 on first run.
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    this.playTrack(0);
                }

                this.refreshPending = false;
            }
        }

    }

    /**
     * Reads the repeat mode saved by setRepeatMode, defaulting to OFF when nothing is stored. The
     * stored name goes through valueOf, so a name that is not a constant throws. Only if the
     * preferences object is null do the playlist, then the service, then OFF supply the mode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as loadRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Records the first fully visible row so refreshList can scroll back to it; -1, meaning no row
     * is fully visible, is stored as 0. With a playlist, its playback state and current index are
     * stored too. Runs in onPause and before a refresh expands the playlist.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True when the service is connected and its playlist matches this activity's. Broadcast
     * handling, the seek bar, previous and next, and the pause and stop items all check it, so a
     * service playing a different playlist does not change this screen.
     */
    private boolean isPlaybackActive() {
        boolean active;
        if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist())) {
            active = true;
        } else {
            active = false;
        }

        return active;
    }

    /**
     * Request code 50 returns from the system write-settings screen. The result code is not used;
     * the grant is checked again, and with access a still-pending request moves on to the storage
     * permission step, while without it the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingRequestArg);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the local playlist to the service and starts it at the
     * playlist's current index, or 0 without a playlist; pause and stop only send the service an
     * action. All three need a connected service and do nothing without one.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            switch (view.getId()) {
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startIndex = 0;
                        intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int trackIndex;
                        if (this.playlist != null) {
                            trackIndex = this.playlist.getCurrentIndex();
                        } else {
                            trackIndex = 0;
                        }

                        intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and the list is redrawn to show it, and
                // nothing starts playing.
                case R.id.prev:
                    if (this.isPlaybackActive()) {
                        intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (this.isPlaybackActive()) {
                        intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the stored mode
                // rather than the playlist, and announces each step in a toast.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                // Any stored mode other than SEQUENTIAL counts as on, so the button turns it off.
                case R.id.indicator_shuffle:
                    if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
            }

        }
    }

    /**
     * A tap on a row plays it; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrack(position);
        }
    }

    /**
     * The item id carries the list position and the group id the action, as set by
     * onCreateTrackContextMenu. Groups 1 to 3 set a sound, first asking for write-settings access
     * when it is missing; 4 shares; 6 opens track info; 11 to 19 download, cancel, play, pause,
     * stop, rewind and delete. Unknown groups and an id of -1 go to the superclass, and every
     * handled group returns true even when its checks fail and it does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        boolean handled;
        if (position != -1) {
            AudioItem item;
            Intent intent;
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(1, position);
                        } else {
                            this.requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(2, position);
                        } else {
                            this.requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(3, position);
                        } else {
                            this.requestWriteSettings(3, position);
                        }
                    }
                    break;
                // Share builds the text with buildNowPlayingText, falls back to the app name when
                // it comes out empty, and sends it as plain text with a SEND intent.
                case 4:
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            item = this.playlist.getItem(position);
                            if (item != null) {
                                String text = this.buildNowPlayingText(item);
                                String shareText = text;
                                if (text.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, new Object[]{AppStrings.getAppName(this, this.appNameId)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Track info is asynchronous: storing the item and showing progress dialog 3 makes
                // onPrepareDialog start the fetch, whose callback replaces it with dialog 2.
                case 6:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(position);
                        if (item != null) {
                            item.type.isLiveStream();
                            this.trackInfoItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Downloads only items that are downloadable and not live streams. With the cache
                // service bound the call is direct; otherwise the cache service is started with
                // the uri and an autoplay flag. The last argument or extra is true here and false
                // for group 12, the only difference between the two groups.
                case 11:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true);
                            } else {
                                intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, false);
                            } else {
                                intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; unlike downloads there is no intent
                // path.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        item = this.playlist.getItem(position);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                    this.playTrack(position);
                    break;
                case 15:
                    this.playTrack(position);
                    break;
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing; for any other row they do nothing.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                // Rewind: for the current track of the active playlist the player seeks to 0 and
                // the cached progress is reset; for any other row only the cached progress is
                // reset, which needs the cache service. The list is redrawn only when something
                // was reset.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete goes through the bound cache service when available and otherwise starts
                // it with a DELETE action for the item's uri.
                case 19:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(position);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteFile(item.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", item.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Sets up the controls and list, restores the track info and menu state written by
     * onSaveInstanceState, and decides how the playlist arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio197499_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the ids declared in its own file.
            stub.setInflatedId(View.NO_ID);
            // A failed inflate hides the stub so no empty space remains.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout manager is kept in a field because savePlaylistState and refreshList read and
        // restore the scroll position through it.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean gettingTrackInfo = false;
        if (this.appNameId == -1) {
            this.appNameId = AppStrings.getLabelId(this);
        }

        // Restores what onSaveInstanceState wrote under the same keys. A saved trackInfoItem means
        // a fetch was still pending when the old instance went away.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                gettingTrackInfo = true;
            }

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

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // When the manager is idle, an expandable playlist is loaded from its saved file, and
        // expanded if loading fails, while a plain one is built here from the four resource arrays
        // and shown at once. When the manager is already loading or expanding, its broadcast
        // delivers the result; a fresh start only works out the expandable flags and shows the
        // spinner during expansion.
        this.refreshPending = false;
        if (!Audio197499_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio197499_track_types, R.array.Audio197499_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // One day in milliseconds; 0 when track info was showing or being fetched.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio197499/playlist_671081_627090_197499";
                expander = expander.addTracks(this, R.array.Audio197499_track_files, R.array.Audio197499_track_titles, R.array.Audio197499_track_descriptions, R.array.Audio197499_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.loadShuffleMode();
                expander.repeatMode = this.loadRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio197499_track_types, R.array.Audio197499_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio197499_PlaylistManager.isExpanding(this)) {
                this.showProgress();
            }
        }

        // The volume keys control media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // Colors come from the toolbar theme until onToolbarSwatchReady supplies the foreground
        // color.
        this.applyThemeColors(-1);
    }

    /**
     * Registered in onStart for the set-ringtone result broadcasts and removed in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Creates the two managed dialogs. Id 2 shows the track info view, inflated here and kept in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach its fields; the click and
     * cancel listeners attached to it only clear showingTrackInfo. Id 3 is an indeterminate
     * progress dialog whose cancel stops the running fetch and removes the dialog, so the next
     * showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.c.a(this)).a().a(this.trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio197499.this.showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio197499.this.showingTrackInfo = false;
                    }
                }).b();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio197499.this.trackInfoTask != null) {
                            Audio197499.this.trackInfoTask.cancel(true);
                            Audio197499.this.trackInfoTask = null;
                            Audio197499.this.trackInfoItem = null;
                            Audio197499.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }
    private View trackInfoView;
    private String statusText;
    /**
     * The refresh item is kept only when the playlist can be refreshed. If showProgress ran before
     * the menu existed, the spinner is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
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

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a fetch still running and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Share prefers what the service is playing: its title, unless empty or the no_track text,
     * plus the item's uri when it asks to be shared. Without a loaded track, the local playlist's
     * current item goes through buildNowPlayingText; with neither, or an empty result, the text
     * falls back to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.share:
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                String shareText = text;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{AppStrings.getAppName(this, this.appNameId)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
                break;
            // The list position is saved before the playlist is rebuilt, so refreshList can scroll
            // back after expansion.
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                handled = true;
                break;
            // The shuffle items report false, so the superclass also sees them; the repeat items
            // report true only when a playlist exists.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The scroll position is saved on every pause, so a later refreshList returns to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.configRetained = false;
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 it copies the stored texts into the view,
     * hiding the heading, line and value of every section whose text is empty. For id 3 it picks
     * how to fetch info for trackInfoItem: status metadata for live streams, a file descriptor
     * task for bundled assets, and a remote task for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // Each section follows one pattern: a non-empty text shows heading, line and
                // value, and an empty or null one hides all three.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView valueText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(this.trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                valueText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(this.trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                valueText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(this.trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(this.trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                valueText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(this.trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text and has a height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio197499.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Copied to a final local because the callbacks below capture it, while showTrackInfo
            // clears the field itself.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose status page failed before is not fetched again; the dialog
                    // shows just its title and description.
                    if (this.isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        MetadataFetchTask.LoadCallback callback = new MetadataFetchTask.LoadCallback() {
                            @Override
                            public final void onLoaded(TrackMetadata metadata) {
                                Audio197499.this.showTrackInfo(item, metadata);
                            }

                            @Override
                            public final void onError(String streamUri, int errorCode) {
                                // Remember the failing status page so it is not requested again
                                Audio197499.this.lastBadHtml = item.uri;
                                Audio197499.this.showTrackInfo(item, TrackMetadata.empty());
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    TrackInfoListener callback = new Audio197499TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.trackInfoTask = assetTask;

                        // Assets are opened as file descriptors on this thread, inside the
                        // playlist folder when it is set: folder sounds and uri a.mp3 give
                        // sounds/a.mp3, while a null or empty folder leaves a.mp3. If opening
                        // fails the fetch is abandoned and the progress dialog removed through a
                        // posted runnable.
                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio197499.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // Without an item there is nothing to fetch; the removal is posted so it runs
                // after this showDialog call completes.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio197499.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Checks the submenu entry that matches each stored mode before the menu opens, so the checked
     * state follows toggles made with the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                } else {
                    checkedId = R.id.shuffle_mode_on;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                switch (this.loadRepeatMode()) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 match those stored by setSoundWithPermission and set the sound for
     * pendingRequestArg only when the first result is a grant; an empty result array counts as a
     * denial. Other codes go to the superclass. The pending request is cleared in every case,
     * including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status runs the expansion
     * again and a SAVED status reloads the file with a one day limit; any other status leaves the
     * current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio197499_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    /**
     * Marks that the instance is being kept for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog and
     * written only while it is showing; otherwise no offset is written and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }
    /**
     * Created with the activity, so posted work runs on that thread; showTrackInfo and
     * onPrepareDialog post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Bound to the player in onStart and playTrack. On connection it refreshes the seek bar and
     * resumes the paused blink for this playlist, then reconciles playlists: a non-empty service
     * playlist that matches replaces the local one, so both share one object, while an empty or
     * missing one receives the local playlist. Autoplay for refreshPending and the icon refresh
     * follow.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio197499.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio197499.this.serviceBound = true;
            Audio197499.this.updateSeekBar();
            // The time view is looked up before the blink starts because both blinking and
            // stopBlink only act once it is known.
            if (Audio197499.this.isPlaybackActive() && Audio197499.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio197499.this.currentTimeView == null) {
                    Audio197499.this.currentTimeView = (TextView) Audio197499.this.findViewById(R.id.time_current);
                }

                Audio197499.this.startBlink();
            }

            if (Audio197499.this.playlist != null && Audio197499.this.audioService != null) {
                Playlist servicePlaylist = Audio197499.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio197499.this.playlist.matches(servicePlaylist)) {
                        Audio197499.this.playlist = servicePlaylist;
                        Audio197499.this.audioService.startIndex = 0;
                        Audio197499.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio197499.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio197499.this.audioService.setPlaylist(Audio197499.this.playlist);
                    Audio197499.this.audioService.startIndex = 0;
                    Audio197499.this.audioService.setAutoPlay(false);
                }

                if (Audio197499.this.refreshPending) {
                    Audio197499.this.playTrack(0);
                    Audio197499.this.refreshPending = false;
                }
            }

            Audio197499.this.restoreModes();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio197499.this.serviceBound = false;
        }
    };
    /**
     * When connected it selects this screen's cache file in the cache service; disconnection
     * clears the bound flag and the helper.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio197499.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio197499.this.cacheBound = true;
            Audio197499.this.cacheService.selectCache("Audio197499_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio197499.this.cacheBound = false;
            Audio197499.this.cacheHelper = null;
        }
    };
    private AudioCacheService cacheService;

    /**
     * Binding happens only once per start: bindRequested covers the gap before onServiceConnected.
     * The receivers are registered here and removed in onStop,
     * so broadcasts are handled only while the activity is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The player is reached by binding to SoundboardService with player type 0;
            // BIND_AUTO_CREATE creates the service when it is not running.
            Intent intent = new Intent("com.mivorio.dev627090.app671081.audio.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev627090.app671081.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev627090.app671081.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.Audio197499.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app671081.Audio197499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app671081.Audio197499.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app671081.Audio197499.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app671081.Audio197499.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Uses the service reference kept from an earlier connection, if any, until
        // onServiceConnected refreshes again.
        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache syncing, unbinds the player, unregisters all three receivers and stops the blink. The
     * title and seek bar views are forgotten and the spinner hidden; the service reference itself
     * stays until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio197499_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding also covers a bind still in progress, so bindRequested alone is enough to
        // unbind.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // onServiceConnected starts the blink again after a restart if still paused.
        this.stopBlink();
        this.titleView = null;
        this.seekBar = null;
        this.hideProgress();
    }

    /**
     * A background of -1 keeps the current control bar color; the foreground is passed on, where
     * -1 again means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private int lastRotation;
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reflects player broadcasts in the controls, but only while the service plays this activity's
     * playlist; every broadcast is ignored otherwise. State changes also redraw the list so its
     * rows follow the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio197499.this.isPlaybackActive()) {
                if ("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
                    // Preparing resets the time and shows pause; Stopped resets the bar and clears
                    // a title other than no_track; Playing restarts the seek bar polling; Paused
                    // shows play and starts the blink. The state name must be a PlaybackState
                    // constant for valueOf.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (Audio197499.this.audioService != null) {
                                Audio197499.this.setTrackTitle(Audio197499.this.audioService.getCurrentTitle());
                            }

                            Audio197499.this.updatePlayButtons(true);
                            Audio197499.this.stopBlink();
                            if (Audio197499.this.seekBar != null) {
                                Audio197499.this.seekBar.setProgress(0);
                            }

                            Audio197499.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            Audio197499.this.resetSeekBar();
                            Audio197499.this.updatePlayButtons(false);
                            Audio197499.this.stopBlink();
                            if (Audio197499.this.statusText != null && !Audio197499.this.statusText.equals(Audio197499.this.getString(R.string.no_track))) {
                                Audio197499.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio197499.this.updateSeekBar();
                            Audio197499.this.updatePlayButtons(true);
                            Audio197499.this.stopBlink();
                            break;
                        case Paused:
                            Audio197499.this.updatePlayButtons(false);
                            Audio197499.this.startBlink();
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = Audio197499.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio197499.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev627090.app671081.extra.SEEK_POSITION", 0);
                        Audio197499.this.seekBar.setProgress(position);
                        Audio197499.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty now-playing text shows no_track. A non-empty text is blanked when
                    // the player is stopped and the title shows something other than no_track,
                    // matching what the Stopped state does.
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (Audio197499.this.audioService != null
                                && Audio197499.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && Audio197499.this.statusText != null
                                && !Audio197499.this.statusText.equals(Audio197499.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Audio197499.this.getString(R.string.no_track);
                    }

                    Audio197499.this.setTrackTitle(nowPlaying);
                } else if (!"com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev627090.app671081.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a TRACK_CHANGED broadcast needs no
                    // handling here.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio197499.this.setTrackTitle(errorMessage);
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
     * Handles the playlist manager's replies. Loaded and expanded playlists replace the local one
     * with the stored modes applied, then go through syncPlaylist, the list refresh and the icon
     * refresh. NOT_LOADED starts an expansion, ERROR_EXPANDING hides the spinner, and SAVED needs
     * nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app671081.Audio197499.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to hand the new playlist to the service is decided before this.playlist
                // is replaced, comparing against the old list: a service with no playlist or one
                // matching ours is updated, a service on a different playlist is not.
                boolean updateService = false;
                if (Audio197499.this.audioService != null && (Audio197499.this.audioService.getPlaylist() == null || Audio197499.this.audioService.getPlaylist().matches(Audio197499.this.playlist))) {
                    updateService = true;
                }

                Playlist.RepeatMode repeatMode = Audio197499.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio197499.this.loadShuffleMode();
                Playlist loaded = Audio197499_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio197499.this.playlist = loaded;
                    Audio197499.this.playlist.repeatMode = repeatMode;
                    Audio197499.this.playlist.shuffleMode = shuffleMode;
                    Audio197499.this.syncPlaylist(Audio197499.this.playlist);
                    Audio197499.this.refreshList();
                    Audio197499.this.restoreModes();
                    // After a load the playlist is saved back through the manager; the expanded
                    // branch skips this because the expansion request already asked for saving.
                    Audio197499.this.savePlaylist();
                    if (updateService) {
                        Audio197499.this.audioService.setPlaylist(Audio197499.this.playlist);
                        Audio197499.this.audioService.startIndex = 0;
                    }

                    // The seek bar and paused blink are restored because the service may already
                    // be on the loaded list.
                    Audio197499.this.updateSeekBar();
                    if (Audio197499.this.audioService != null && Audio197499.this.isPlaybackActive() && Audio197499.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio197499.this.startBlink();
                    }
                }
            } else if ("com.mivorio.dev627090.app671081.Audio197499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio197499.this.expandPlaylist();
            } else if ("com.mivorio.dev627090.app671081.Audio197499.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = false;
                if (Audio197499.this.audioService != null && (Audio197499.this.audioService.getPlaylist() == null || Audio197499.this.audioService.getPlaylist().matches(Audio197499.this.playlist))) {
                    updateService = true;
                }

                Playlist.RepeatMode repeatMode = Audio197499.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio197499.this.loadShuffleMode();
                Playlist loaded = Audio197499_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio197499.this.playlist = loaded;
                    Audio197499.this.playlist.repeatMode = repeatMode;
                    Audio197499.this.playlist.shuffleMode = shuffleMode;
                    Audio197499.this.syncPlaylist(Audio197499.this.playlist);
                    Audio197499.this.refreshList();
                    Audio197499.this.restoreModes();
                    if (updateService) {
                        Audio197499.this.audioService.setPlaylist(Audio197499.this.playlist);
                        Audio197499.this.audioService.startIndex = 0;
                    }
                }

                Audio197499.this.hideProgress();
            } else if (!"com.mivorio.dev627090.app671081.Audio197499.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.mivorio.dev627090.app671081.Audio197499.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch (status) {
                            case ERROR_EXPANDING:
                                Audio197499.this.hideProgress();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev627090.app671081.SetRingtoneService.ERROR".equals(action);
            }

        }
    }
    
    private CacheSyncTask cacheTask;

    /**
     * Writing system settings needs a runtime grant only from API level M on; below that it is
     * always allowed.
     */
    private boolean canWriteSettings() {
    	boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }
    /**
     * A missing manager is treated as a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        boolean hasPhone;
        if (telephonyManager != null) {
            hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            hasPhone = true;
        }

        return hasPhone;
    }

    /**
     * Toggles the elapsed time between visible and invisible, which keeps its layout
     * space so the row does not shift.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // With blinkOn false the time is hidden and the next run shows it; nothing flips while
            // the time view is unknown.
            boolean nextBlinkOn = false;
            if (Audio197499.this.currentTimeView != null) {
                if (Audio197499.this.blinkOn) {
                    Audio197499.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio197499.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                if (!Audio197499.this.blinkOn) {
                    nextBlinkOn = true;
                }

                Audio197499.this.blinkOn = nextBlinkOn;
            }

        }
    });
    /**
     * Puts an indeterminate progress view on the refresh item. Before onCreateOptionsMenu has
     * found the item, the request is only recorded in progressPending.
     */
    private void showProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }

    }

    /**
     * Restores the refresh icon when the item exists and drops any recorded request, so a menu
     * created later shows no spinner.
     */
    private void hideProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.progressPending = false;
    }

    /**
     * Polls the service once a second while it plays, moving the bar and the elapsed time; once
     * the service stops playing, the run does not post itself again. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio197499.this.audioService != null) {
                if (Audio197499.this.seekBar != null) {
                    int position = Audio197499.this.audioService.getPosition();
                    if (position != -1) {
                        Audio197499.this.seekBar.setProgress(position);
                        Audio197499.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio197499.this.seekBar.setProgress(position);
                        Audio197499.this.setCurrentTime("0:00");
                    }

                    if (Audio197499.this.audioService.isPlaying()) {
                        Audio197499.this.seekBar.postDelayed(Audio197499.this.progressRunnable, 1000L);
                    }
                }

            }
        }
    };

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The bar is enabled
     * only while the service plays this playlist; its maximum is the duration, and -1 for position
     * or duration shows 0:00. While playing it schedules progressRunnable one second later. The
     * listener seeks only on user changes and only while this playlist is active.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaybackActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        this.setTrackTitle(this.audioService.getCurrentTitle());
                    }

                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio197499.this.audioService != null) {
                            if (Audio197499.this.isPlaybackActive()) {
                                Audio197499.this.audioService.seekTo(progress);
                            }

                            Audio197499.this.setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }

        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * The playlist reaches the manager through its static current playlist, set before the service
     * starts, and is written under the same file name loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197499.PlaylistManager.action.SAVE", null, this, Audio197499_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197499_playlist.json");
        Audio197499_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Blinks the elapsed time while playback is paused
    private void startBlink() {
        if (this.blinkRunnable != null) {
            this.blinkRunnable.start();
        }

    }

    /**
     * The timer is stopped only when the time view is known, and the view is left visible so a
     * stop during the hidden phase does not leave the time blank.
     */
    private void stopBlink() {
        if (this.blinkRunnable != null && this.currentTimeView != null) {
            this.blinkRunnable.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Redraws both mode icons from the stored preferences, after a connection or a new playlist.
     */
    private void restoreModes() {
        this.updateShuffleIcon(this.loadShuffleMode());
        this.updateRepeatIcon(this.loadRepeatMode());
    }

    /**
     * Builds the long-press menu for a valid row. Each entry uses the action as group id and the
     * position as item id, which onContextItemSelected reads back. Track info is offered only when
     * the row has an item, and ringtone also needs a phone radio, matching the check in
     * setRingtone.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
            	menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Background pass that brings the cache service's per-track flags in line with the files on
     * disk and with what the player is doing. The activity field must be set before execute. The
     * result tells onPostExecute whether any flag changed, and only then is the list redrawn. Each
     * loop checks isCancelled, so a cancel in onStop ends the pass early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio197499 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // With a connected player the pass also corrects play states; without one it only
            // clears downloaded flags. Without a playlist or cache service it reports no change.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean keepCache = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // isCurrent compares each row with the player's item when this playlist is
                    // active, otherwise with AudioItem.empty().
                    boolean active = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (active) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A row marked downloaded whose file is missing, or any downloaded
                                // row while caching is off, loses the flag.
                                if (cacheItem.downloaded && !(keepCache && this.activity.isCachedFile(uri))) {
                                    this.activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A queued row is downloaded when auto download is on; a row still
                                // marked playing or streaming that is not the current track of the
                                // active playlist is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row then takes the player's state: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and no change when stopped.
                            if (active && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.hasItem(uri) && this.activity.cacheService.getItem(uri).downloaded
                                    && !(keepCache && this.activity.isCachedFile(uri))) {
                                this.activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.cacheService;
                }

                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Cancelled passes and passes with no change leave the list alone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
