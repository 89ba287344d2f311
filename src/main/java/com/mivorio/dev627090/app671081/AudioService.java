package com.mivorio.dev627090.app671081;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with an AudioPlayer, holding audio focus and a notification while
 * it plays. Subclasses name the command actions and react to the playback hooks. Every state change
 * is broadcast as broadcast.STATE_CHANGED with the state's name and the current item.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{

    public enum PlaybackState
    {
        Stopped, Preparing, Playing, Paused
    }

    enum FocusState
    {
        NoFocusNoDuck, NoFocusCanDuck, Focused
    }

    private static final String PREFIX = "com.mivorio.dev627090.app671081.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NoFocusNoDuck;
    AudioPlayer player;
    FocusHelper focusHelper;

    /**
     * The track the service starts the playlist at when it is handed one with auto play on.
     */
    public int startIndex;
    private boolean autoPlay;

    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private String notificationText = "";

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getNextAction();

    public abstract String getPreviousAction();

    protected abstract void onPlaybackCompleted();

    protected abstract void onPlaybackPaused();

    protected abstract void onPlaybackResumed();

    protected abstract void onPlaybackError();

    protected abstract void onSeekChanged(String stream, long progress);

    protected abstract void onTitleChanged(String title);

    /**
     * The PLAYER_TYPE sent with the state of a track played from the app, and of one played over
     * the network.
     */
    abstract int getPlaybackKind();

    abstract int getAlternateKind();

    /**
     * Called before a track starts or resumes, to take audio focus.
     */
    abstract void updatePlayerState();

    @Override
    public void onCreate()
    {
        super.onCreate();
        focusHelper = new FocusHelper();
        if (Build.VERSION.SDK_INT >= 26)
        {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        focusHelper.abandonFocus();
        super.onDestroy();
    }

    /**
     * Plays the track at extra.TRACK_INDEX, by default the playlist's current one; without that
     * extra a paused track resumes, wherever it came from. The track that is already loaded goes on
     * (or resumes when paused); another one is prepared.
     */
    void play(Intent intent)
    {
        if (!intent.hasExtra(PREFIX + "extra.TRACK_INDEX") && (playbackState == PlaybackState.Paused))
        {
            resume();
            return;
        }
        if (playlist == null)
            return;
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index))
            return;
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        if ((player != null) && AudioItem.areSame(item, currentItem) && (playbackState != PlaybackState.Stopped))
        {
            if (playbackState == PlaybackState.Paused)
                resume();
        }
        else
            playTrack(item);
    }

    /**
     * Pauses a playing track. With toggle, a paused track resumes instead.
     */
    void pause(boolean toggle)
    {
        if (playbackState == PlaybackState.Playing)
        {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
        }
        else if (toggle && (playbackState == PlaybackState.Paused))
            resume();
    }

    void pauseIfPlaying()
    {
        if (playbackState == PlaybackState.Playing)
            pause(false);
    }

    void playIfPaused(Intent intent)
    {
        if (playbackState == PlaybackState.Paused)
            play(intent);
    }

    void skip()
    {
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL))
            playCurrent();
    }

    void rewind()
    {
        if ((playlist != null) && playlist.previous())
            playCurrent();
    }

    void stop()
    {
        releasePlayer();
        focusHelper.abandonFocus();
        focusState = FocusState.NoFocusNoDuck;
        stopForeground(true);
        setPlaybackState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * Plays the address in the intent's data, outside the playlist.
     */
    void playUrl(Intent intent)
    {
        if (intent.getDataString() != null)
            playTrack(new AudioItem(intent.getDataString(), intent.getDataString(), "",
                AudioItem.TrackType.REMOTE_FILE));
    }

    public void seekTo(int position)
    {
        if (hasTrack() && player.supports(AudioPlayer.Feature.SEEK_TO))
        {
            player.seekTo(position);
            onSeekChanged(currentItem.uri, position);
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            sendBroadcast(intent);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        onPlaybackCompleted();
        // The playlist goes on by its repeat and shuffle modes; a track played from a URL ends.
        if ((playlist != null) && AudioItem.areSame(playlist.getCurrentItem(), currentItem)
            && playlist.advance(Playlist.AdvanceReason.COMPLETED))
            playCurrent();
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        onPlaybackError();
        stop();
        sendError(getString(R.string.audio_error_playing, getCurrentTitle()));
        return true;
    }

    /**
     * Records the state and broadcasts it. Playing starts the player.
     */
    void setPlaybackState(PlaybackState state)
    {
        playbackState = state;
        if ((state == PlaybackState.Playing) && (player != null) && !player.isPlaying())
            player.start();

        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", isStreaming() ? getAlternateKind() : getPlaybackKind());
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    void setNotificationText(String text)
    {
        notificationText = text;
    }

    /**
     * Shows the notification text while the service runs in the foreground.
     */
    void showNotification()
    {
        Notification.Builder builder = (Build.VERSION.SDK_INT >= 26) ?
            new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(notificationText)
            .setOngoing(true);
        startForeground(NOTIFICATION_ID, builder.build());
    }

    String getCurrentTitle()
    {
        return (currentItem != null) ? currentItem.title : "";
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Takes the playlist to play. With auto play on, it starts at startIndex.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        if (autoPlay && (playlist != null) && playlist.isValidIndex(startIndex))
        {
            playlist.setCurrentIndex(startIndex);
            playTrack(playlist.getItem(startIndex));
        }
    }

    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public PlaybackState getPlaybackState()
    {
        return playbackState;
    }

    public boolean isPlaying()
    {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * A track is loaded in the player, playing or paused.
     */
    public boolean hasTrack()
    {
        return (player != null) && (isPlaying() || isPaused());
    }

    /**
     * The current track comes over the network rather than from the app's assets.
     */
    public boolean isStreaming()
    {
        return (currentItem != null) && !currentItem.isAsset();
    }

    /**
     * The position in milliseconds, or -1 with no track loaded.
     */
    public int getPosition()
    {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * The duration in milliseconds, or -1 with no track loaded or for a live stream.
     */
    public int getDuration()
    {
        return hasTrack() ? player.getDuration() : -1;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void playCurrent()
    {
        playTrack(playlist.getCurrentItem());
    }

    /**
     * Prepares the item's source: an asset from the playlist's folder, else its address. onPrepared
     * follows.
     */
    private void playTrack(AudioItem item)
    {
        updatePlayerState();
        releasePlayer();
        currentItem = item;
        player = new AudioPlayer(!item.type.isLiveStream());
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else
                player.setDataSource(item.uri);
        }
        catch (IOException | RuntimeException e)
        {
            releasePlayer();
            setPlaybackState(PlaybackState.Stopped);
            sendError(getString(R.string.audio_error_playing, item.title));
            return;
        }
        setNowPlayingText(item.title);
        sendBroadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        setPlaybackState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    private void resume()
    {
        updatePlayerState();
        setPlaybackState(PlaybackState.Playing);
        onPlaybackResumed();
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text;
        onTitleChanged(text);
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        sendBroadcast(intent);
    }

    private void sendError(String message)
    {
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    /**
     * Asks for audio focus and follows its changes: a loss pauses, a loss that allows ducking
     * lowers the volume, a gain restores it.
     */
    class FocusHelper implements AudioManager.OnAudioFocusChangeListener
    {
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        boolean requestFocus(int streamType)
        {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus()
        {
            audioManager.abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int focusChange)
        {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
                focusState = FocusState.Focused;
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
                focusState = FocusState.NoFocusCanDuck;
            else
            {
                focusState = FocusState.NoFocusNoDuck;
                pauseIfPlaying();
            }
            if (player != null)
            {
                float volume = (focusState == FocusState.NoFocusCanDuck) ? 0.1f : 1.0f;
                player.setVolume(volume, volume);
            }
        }
    }
}
