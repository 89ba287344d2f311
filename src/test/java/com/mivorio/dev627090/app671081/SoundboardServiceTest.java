/*
 * Starts SoundboardService through a Robolectric controller and binds it once to reach the
 * AudioService behind the binder. Tests then drive it two ways: start intents sent by send(), and
 * direct calls on the bound service. Every STATE_CHANGED and ERROR broadcast is collected in
 * states in the order it arrives. lastState reads the newest entry, and earlier indexes show the
 * steps in between. The media player shadow gives every source a 1000 ms duration, so idling the
 * main looper for 1000 ms plays a track to its end and brings on the repeat-mode handling.
 */
package com.mivorio.dev627090.app671081;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * SoundboardService plays a board's asset tracks on the intents the screens send, and goes on by
 * the playlist's repeat mode at the end of a track.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
	/**
	 * Shared start of the action, broadcast and extra names used below.
	 */
	static final String PREFIX = "com.mivorio.dev627090.app671081.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Grows over a whole test and is never cleared, so positions in it are counted from the start
	 * of the test.
	 */
	private final List<Intent> states = new ArrayList<Intent>();
	private ServiceController<SoundboardService> controller;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// Every data source reports a 1000 ms duration and is prepared with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
		filter.addAction(PREFIX + "broadcast.ERROR");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent);
			}
		}, filter);
		playlist = boardPlaylist();

		// Bound as the screens bind it: the binder hands out the service itself.
		controller = Robolectric.buildService(SoundboardService.class).create();
		ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent());
		// The binder holds a reference to the service, and it is read here so tests can call the
		// service directly.
		service = (AudioService) binder.serviceReference.get();
		service.setPlaylist(playlist);
	}

	/** The first board's tracks: two sound assets, a remote file and a live stream. */
	private Playlist boardPlaylist() {
		return new Playlist.PlaylistExpander("Audio197490", "Board").addTracks(app, R.array.Audio197490_track_files,
				R.array.Audio197490_track_titles, R.array.Audio197490_track_descriptions,
				R.array.Audio197490_track_types).build();
	}

	private void send(String action, int trackIndex) {
		Intent intent = new Intent(PREFIX + "soundboard.action." + action, null, app, SoundboardService.class);
		// A value of -1 sends no index, which is how PAUSE, SKIP, STOP and the other index-free
		// actions are sent.
		if (trackIndex != -1)
			intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
		controller.withIntent(intent).startCommand(0, 1);
		// Idling delivers the broadcasts the command caused before the test reads states.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String lastState() {
		return states.get(states.size() - 1).getStringExtra(PREFIX + "extra.STATE");
	}

	@Test
	public void commandsPlayPauseResumeSkipSeekAndStop() {
		send("PLAY", 0);
		assertEquals("Playing", lastState());
		AudioItem item = states.get(states.size() - 1).getParcelableExtra(PREFIX + "extra.CURRENT_ITEM");
		assertEquals("First sound", item.title);
		Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
		assertEquals("First sound (" + app.getString(R.string.audio_notification_playing) + ")",
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Comes from the 1000 ms the media info provider gives every source.
		assertEquals(1000, service.getDuration());

		send("PAUSE", -1);
		assertEquals("Paused", lastState());
		send("PLAY_IF_PAUSED", -1);
		assertEquals("Playing", lastState());

		send("SKIP", -1);
		assertEquals("Playing", lastState());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		service.seekTo(400);
		// Lets any seek work queued on the main looper finish before the position is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(400, service.getPosition());

		send("STOP", -1);
		assertEquals("Stopped", lastState());
		assertFalse(service.hasTrack());
	}

	@Test
	public void endOfTrackGoesOnByRepeatMode() {
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send("PLAY", 0);
		// Remembers how many broadcasts existed after PLAY, so states.get(played) is the first
		// broadcast sent once the track ends.
		int played = states.size();
		// 1000 ms is the track's whole duration, so the end of the track is reached. With
		// ONE_TRACK the same item goes through Preparing again and then Playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("Preparing", states.get(played).getStringExtra(PREFIX + "extra.STATE"));
		assertSame(playlist.getItem(0), service.getCurrentItem());
		assertEquals("Playing", lastState());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Index 3 is the last of the four tracks; with ALL_TRACKS its end wraps around to index 0.
		send("PLAY", 3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertSame(playlist.getItem(0), service.getCurrentItem());
		assertEquals("Playing", lastState());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With OFF, the end of the last track leaves the service stopped.
		send("PLAY", 3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("Stopped", lastState());
	}

	@Test
	public void aPausedTrackResumesAndGoesOnAfterTheScreenReloadsItsPlaylist() {
		send("PLAY", 0);
		service.seekTo(400);
		send("PAUSE", -1);
		// The screen is recreated: its playlist comes anew from the saved file.
		Playlist reloaded = boardPlaylist();
		// A new Playlist object built from the same resources replaces the old one while the first
		// track is paused at 400 ms.
		service.setPlaylist(reloaded);
		send("PLAY", 0);
		assertEquals("Playing", lastState());
		// PLAY on the paused track resumes it at 400 ms instead of restarting it.
		assertEquals(400, service.getPosition());
		// 600 ms is what remains of the 1000 ms track after 400, so the track ends exactly. The
		// next item must come from the reloaded playlist object, not the old one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertSame(reloaded.getItem(1), service.getCurrentItem());
		assertEquals("Playing", lastState());
	}

	@Test
	public void playIfPausedResumesATrackPlayedFromAUrl() {
		// The URL action carries the track as the intent's data rather than as a track index.
		Intent url = new Intent(PREFIX + "soundboard.action.URL", Uri.parse("http://localhost/remote.wav"), app,
				SoundboardService.class);
		controller.withIntent(url).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		send("PAUSE_IF_PLAYING", -1);
		assertEquals("Paused", lastState());
		send("PLAY_IF_PAUSED", -1);
		assertEquals("Playing", lastState());
		assertEquals("http://localhost/remote.wav", service.getCurrentItem().uri);
	}

	@Test
	public void aTrackThatCannotPlayStopsThenTellsTheError() {
		// Makes setting the third track's URI as the player's source throw an IOException.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(2)), new IOException());
		send("PLAY", 2);
		// The failure yields two broadcasts: Stopped second to last, then the error message naming
		// the track as the last.
		assertEquals("Stopped", states.get(states.size() - 2).getStringExtra(PREFIX + "extra.STATE"));
		assertEquals(app.getString(R.string.audio_error_playing, playlist.getItem(2).title),
				states.get(states.size() - 1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
	}

	@Test
	public void theShuffleModeAsAssignedDecidesTheOrder() {
		// Restored as the screens restore it: in a mixed order the second track follows the first
		// in a third of the tries at most.
		int inListOrder = 0;
		// Each of 30 tries builds a fresh playlist with SHUFFLE and ALL_TRACKS, plays index 0,
		// skips once, and counts landings on index 1. The assertion only requires that not all 30
		// tries landed there.
		for (int i = 0; i < 30; i++) {
			Playlist restored = boardPlaylist();
			restored.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			restored.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			service.setPlaylist(restored);
			send("PLAY", 0);
			send("SKIP", -1);
			if (restored.getCurrentIndex() == 1)
				inListOrder++;
		}
		assertTrue(inListOrder < 30);

		// Shuffle off: list order again.
		playlist.shuffle();
		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		service.setPlaylist(playlist);
		send("PLAY", 0);
		// Skips 1 to 3 must give the items at indexes 1 to 3 in turn.
		for (int i = 1; i < 4; i++) {
			send("SKIP", -1);
			assertSame(playlist.getItem(i), service.getCurrentItem());
		}
	}
}
