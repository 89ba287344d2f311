package com.mivorio.dev627090.app671081;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Service which plays soundboard sounds & implements audio playback commands & notification.
 */
public class SoundboardService extends AudioService
{

    /**
     * Gets the Action name for the play command.
     */
    @Override
    public final String getPlayAction()
    {
        return "com.mivorio.dev627090.app671081.soundboard.action.PLAY";
    }

    /**
     * Gets the Action name for the pause command.
     */
    @Override
    public final String getPauseAction()
    {
        return "com.mivorio.dev627090.app671081.soundboard.action.PAUSE";
    }

    /**
     * Gets the Action name for the stop command.
     */
    @Override
    public final String getStopAction()
    {
        return "com.mivorio.dev627090.app671081.soundboard.action.STOP";
    }

    /**
     * Gets the Action name for the skip command.
     */
    @Override
    public final String getNextAction()
    {
        return "com.mivorio.dev627090.app671081.soundboard.action.SKIP";
    }

    /**
     * Gets the Action name for the rewind command.
     */
    @Override
    public final String getPreviousAction()
    {
        return "com.mivorio.dev627090.app671081.soundboard.action.REWIND";
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<SoundboardService>(this);
    }

    /**
     * Starts playback of a sound.
     */
    @Override
    final void play(Intent intent)
    {

        //If a sound is already playing, we can use the SEEK_TO feature to do an instant replay
        if ((this.playbackState == PlaybackState.Playing)
            && (this.player != null)
            && (this.player.supports(AudioPlayer.Feature.SEEK_TO)))
        {
            // A replay while already playing rewinds the current player to 0. The seek only
            // happens when the player supports SEEK_TO, and super.play runs either way.
            this.player.seekTo(0); //Restart from the beginning
        }

        super.play(intent);
    }

    /**
     * The preparation is complete and playback may begin.
     * @param mp Media player that now has a Prepared state.
     */
    @Override
    public void onPrepared(MediaPlayer mp)
    {

        //Transition to Playing state
        this.setPlaybackState(PlaybackState.Playing);

        //Update notification
        setNotificationText(getCurrentTitle() +  " (" + getString(R.string.audio_notification_playing) + ")");
        // The notification text is set first, so the notification shows the current title with the
        // playing label.
        showNotification();

    }

    @Override
    protected final void onPlaybackCompleted() { }

    @Override
    protected final void onPlaybackPaused() { }

    @Override
    protected final void onPlaybackResumed() { }

    @Override
    protected final void onPlaybackError() { }

    @Override
    protected final void onSeekChanged(String stream, long progress) { }

    @Override
    final int getPlaybackKind()
    {
        return 1;
    }

    @Override
    final int getAlternateKind()
    {
        return 2;
    }

    @Override
    protected final void onTitleChanged(String title) { }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        // A null intent runs no command; the method still returns START_NOT_STICKY.
        if (intent != null)
        {

            //Select command from intent
            String action = intent.getAction();

            // These strings must stay equal to the getPlayAction and other getter results so
            // intents built from them arrive here. URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED have
            // no getter, and any unmatched action is ignored.
            if ("com.mivorio.dev627090.app671081.soundboard.action.PLAY".equals(action))
            {
                //Play
                play(intent);
            }
            else if ("com.mivorio.dev627090.app671081.soundboard.action.PAUSE".equals(action))
            {
                //Pause
                pause(true);
            }
            else if ("com.mivorio.dev627090.app671081.soundboard.action.SKIP".equals(action))
            {
                //Skip
                skip();
            }
            else if ("com.mivorio.dev627090.app671081.soundboard.action.STOP".equals(action))
            {
                //Stop
                stop();
            }
            else if ("com.mivorio.dev627090.app671081.soundboard.action.REWIND".equals(action))
            {
                //Rewind
                rewind();
            }
            else if ("com.mivorio.dev627090.app671081.soundboard.action.URL".equals(action))
            {
                //Play from URL
                playUrl(intent);
            }
            else if ("com.mivorio.dev627090.app671081.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            {
                //Pause if playing
                pauseIfPlaying();
            }
            else if ("com.mivorio.dev627090.app671081.soundboard.action.PLAY_IF_PAUSED".equals(action))
            {
                //Resume if paused
                playIfPaused(intent);
            }

        }

        // The system does not recreate this service after killing it unless start intents are
        // still pending.
        return START_NOT_STICKY;
    }

    @Override
    final void updatePlayerState()
    {

        //If focus has not been obtained yet, request it
        if (this.focusState != FocusState.Focused)
        {
            // Focus is only requested while not Focused. If the helper is null or the request
            // fails, the state stays unchanged and the next call asks again.
            if (this.focusHelper != null && this.focusHelper.requestFocus(3))
            {
                this.focusState = FocusState.Focused;
            }
        }

    }
}
