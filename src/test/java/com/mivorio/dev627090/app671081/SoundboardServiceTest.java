package com.mivorio.dev627090.app671081;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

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

/**
 * SoundboardService plays a board's asset tracks on the intents the screens send, and goes on by
 * the playlist's repeat mode at the end of a track.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
	static final String PREFIX = "com.mivorio.dev627090.app671081.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> states = new ArrayList<Intent>();
	private ServiceController<SoundboardService> controller;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent);
			}
		}, new IntentFilter(PREFIX + "broadcast.STATE_CHANGED"));
		// The first board's tracks: two sound assets, a remote file and a live stream.
		playlist = new Playlist.PlaylistExpander("Audio197490", "Board").addTracks(app, R.array.Audio197490_track_files,
				R.array.Audio197490_track_titles, R.array.Audio197490_track_descriptions,
				R.array.Audio197490_track_types).build();

		// Bound as the screens bind it: the binder hands out the service itself.
		controller = Robolectric.buildService(SoundboardService.class).create();
		ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent());
		service = (AudioService) binder.serviceReference.get();
		service.setPlaylist(playlist);
	}

	private void send(String action, int trackIndex) {
		Intent intent = new Intent(PREFIX + "soundboard.action." + action, null, app, SoundboardService.class);
		if (trackIndex != -1)
			intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
		controller.withIntent(intent).startCommand(0, 1);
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
		assertEquals(1000, service.getDuration());

		send("PAUSE", -1);
		assertEquals("Paused", lastState());
		send("PLAY_IF_PAUSED", -1);
		assertEquals("Playing", lastState());

		send("SKIP", -1);
		assertEquals("Playing", lastState());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		service.seekTo(400);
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
		int played = states.size();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("Preparing", states.get(played).getStringExtra(PREFIX + "extra.STATE"));
		assertSame(playlist.getItem(0), service.getCurrentItem());
		assertEquals("Playing", lastState());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send("PLAY", 3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertSame(playlist.getItem(0), service.getCurrentItem());
		assertEquals("Playing", lastState());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send("PLAY", 3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("Stopped", lastState());
	}
}
