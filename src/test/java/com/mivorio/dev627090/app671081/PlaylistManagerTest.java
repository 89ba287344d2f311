/*
 * Drives board Audio197490's playlist manager through its LOAD, EXPAND and CANCEL actions. Each
 * outcome is read two ways: from the broadcast actions sent and from the status getStatus reports.
 * The remaining tests build the same board's tracks straight from its resource arrays to check
 * advancing, shuffling and parceling.
 */
package com.mivorio.dev627090.app671081;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * A board's playlist manager, started as Android starts it, expands the board's track arrays, saves
 * the playlist to its file and loads it back; then the playlist rules the screens and the player use.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The manager's private file for this board, named in every intent as EXTRA_FILENAME.
	 */
	private static final String FILENAME = "Audio197490_playlist.json";

	private Application app;
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// One receiver hears all five broadcast actions, so each start can report exactly which
		// ones were sent, in order.
		IntentFilter filter = new IntentFilter(Audio197490_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio197490_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio197490_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(Audio197490_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		filter.addAction(Audio197490_PlaylistManager.BROADCAST_ERROR);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/** Starts the service with its intent as Android does and gives the broadcasts it sends. */
	private List<String> start(IntentServiceController<Audio197490_PlaylistManager> service) {
		// The list is cleared first, so only broadcasts from this start are returned.
		broadcasts.clear();
		service.startCommand(0, 1);
		ShadowLooper.idleMainLooper();
		List<String> actions = new ArrayList<String>();
		for (Intent broadcast : broadcasts)
			actions.add(broadcast.getAction().replaceFirst(".*\\.", ""));
		return actions;
	}

	private List<String> start(Intent intent) {
		return start(Robolectric.buildIntentService(Audio197490_PlaylistManager.class, intent).create());
	}

	private Intent intent(String action) {
		return new Intent(action, null, app, Audio197490_PlaylistManager.class)
				.putExtra(Audio197490_PlaylistManager.EXTRA_FILENAME, FILENAME);
	}

	private Intent load() {
		return intent(Audio197490_PlaylistManager.ACTION_LOAD);
	}

	private String status() {
		return Audio197490_PlaylistManager.getStatus(app).name();
	}

	/** Expands the board's arrays as its screen asks for it, saving the result. */
	private Playlist expand() {
		// A playlist with only its id set is cached first. EXPAND then adds the tracks from the
		// four arrays named in the intent and, with SAVE_AFTER_EXPANDING, writes the file, which
		// gives the two broadcasts.
		Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
		shell.playlistId = "Audio197490/playlist_671081_627090_197490";
		Audio197490_PlaylistManager.setCachedPlaylist(shell.build());
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), start(expandIntent()));
		return Audio197490_PlaylistManager.getCachedPlaylist();
	}

	private Intent expandIntent() {
		return intent(Audio197490_PlaylistManager.ACTION_EXPAND)
				.putExtra(Audio197490_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio197490_track_files)
				.putExtra(Audio197490_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio197490_track_titles)
				.putExtra(Audio197490_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio197490_track_descriptions)
				.putExtra(Audio197490_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio197490_track_types)
				.putExtra(Audio197490_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
	}

	/**
	 * Checks that a playlist holds the board's tracks in resource order, with the type mix the
	 * tests rely on: item 0 is an asset, item 2 a downloadable remote file whose URI is shared,
	 * and item 3 a live stream that cannot be downloaded.
	 */
	private static void assertBoardTracks(Playlist playlist) {
		String[] titles = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Audio197490_track_titles);
		assertEquals(titles.length, playlist.size());
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], playlist.getItem(i).title);
		assertEquals("audio", playlist.folder);
		assertTrue(playlist.getItem(0).isAsset());
		assertTrue(playlist.getItem(2).isDownloadable() && playlist.getItem(2).shouldShareUri());
		assertTrue(playlist.getItem(3).type.isLiveStream() && !playlist.getItem(3).isDownloadable());
	}

	@Test
	public void expandSavesTheBoardsTracksAndLoadBringsThemBackFresh() throws Exception {
		Playlist expanded = expand();
		assertBoardTracks(expanded);
		// SAVED is the status right after an expansion that wrote its file; a following load
		// reports FRESH.
		assertEquals("SAVED", status());
		assertTrue(app.getFileStreamPath(FILENAME).exists());

		assertEquals(List.of("PLAYLIST_LOADED"), start(load()));
		assertEquals("FRESH", status());
		Playlist loaded = Audio197490_PlaylistManager.getCachedPlaylist();
		// The loaded playlist is a new object that still matches the expanded one, down to the
		// remote item's URI.
		assertNotSame(expanded, loaded);
		assertBoardTracks(loaded);
		assertTrue(loaded.matches(expanded));
		assertEquals(expanded.getItem(2).uri, loaded.getItem(2).uri);
	}

	@Test
	public void loadOfAnOldMissingOrBrokenFileLoadsNothing() throws Exception {
		expand();
		// Sleeping 10 ms and then allowing a maximum age of 1 ms makes the just-saved file too
		// old, so the load is refused as STALE.
		Thread.sleep(10);
		assertEquals(List.of("PLAYLIST_NOT_LOADED"),
				start(load().putExtra(Audio197490_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L)));
		assertEquals("STALE", broadcasts.get(0).getStringExtra(Audio197490_PlaylistManager.EXTRA_STATUS));

		// The same load then meets no file, and after that a file cut off mid-JSON. Each sends
		// only PLAYLIST_NOT_LOADED, and the status tells the two cases apart.
		app.deleteFile(FILENAME);
		assertEquals(List.of("PLAYLIST_NOT_LOADED"), start(load()));
		assertEquals("NOT_FOUND", status());

		FileOutputStream out = app.openFileOutput(FILENAME, Context.MODE_PRIVATE);
		out.write("{\"header\":".getBytes("UTF-8"));
		out.close();
		assertEquals(List.of("PLAYLIST_NOT_LOADED"), start(load()));
		assertEquals("ERROR_LOADING", status());
	}

	@Test
	public void cancelEndsALoadOrAnExpansionAsCancelled() {
		expand();
		// CANCEL reaches the service before the queued load is handled, so the load ends at once:
		// the only broadcast is ERROR, and the status names what was cancelled.
		IntentServiceController<Audio197490_PlaylistManager> service =
				Robolectric.buildIntentService(Audio197490_PlaylistManager.class, load()).create();
		service.get().onStartCommand(new Intent(Audio197490_PlaylistManager.ACTION_CANCEL, null, app,
				Audio197490_PlaylistManager.class), 0, 1);
		assertEquals(List.of("ERROR"), start(service));
		assertEquals("CANCELLED_LOADING", status());

		// The same order of calls for an expansion gives CANCELLED_EXPANDING.
		service = Robolectric.buildIntentService(Audio197490_PlaylistManager.class, expandIntent()).create();
		service.get().onStartCommand(new Intent(Audio197490_PlaylistManager.ACTION_CANCEL, null, app,
				Audio197490_PlaylistManager.class), 0, 1);
		assertEquals(List.of("ERROR"), start(service));
		assertEquals("CANCELLED_EXPANDING", status());
	}

	/**
	 * Builds the board's playlist in memory from its four arrays, with no service or file, using
	 * the given repeat mode.
	 */
	private static Playlist boardPlaylist(Playlist.RepeatMode repeatMode) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		expander.repeatMode = repeatMode;
		return expander.addTracks(RuntimeEnvironment.getApplication(), R.array.Audio197490_track_files,
				R.array.Audio197490_track_titles, R.array.Audio197490_track_descriptions,
				R.array.Audio197490_track_types).build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		// In OFF mode, a manual advance on a fresh playlist lands on index 0, and there is nothing
		// before it. A completed track at index 3 stays at 3.
		Playlist off = boardPlaylist(Playlist.RepeatMode.OFF);
		assertTrue(off.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, off.getCurrentIndex());
		assertFalse(off.previous());
		off.setCurrentIndex(3);
		assertFalse(off.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(3, off.getCurrentIndex());

		// ALL_TRACKS wraps both ways: completing index 3 goes to 0, and previous from 0 goes back
		// to 3, so index 3 is the last track.
		Playlist all = boardPlaylist(Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(3);
		assertTrue(all.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, all.getCurrentIndex());
		assertTrue(all.previous());
		assertEquals(3, all.getCurrentIndex());

		// ONE_TRACK repeats only on completion; a manual advance still moves on, here from 1 to 2.
		Playlist one = boardPlaylist(Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(1);
		assertTrue(one.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(1, one.getCurrentIndex());
		assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, one.getCurrentIndex());
	}

	@Test
	public void aShuffledPlaylistPlaysEveryTrackOnceARound() {
		Playlist playlist = boardPlaylist(Playlist.RepeatMode.ALL_TRACKS);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		assertTrue(playlist.hasSameOrder(playlist));
		HashSet<Integer> played = new HashSet<Integer>();
		// Advancing once per track in ALL_TRACKS must visit each index exactly once, whatever
		// order the shuffle chose. A repeated index would leave the set smaller than the size.
		for (int i = 0; i < playlist.size(); i++) {
			playlist.advance(Playlist.AdvanceReason.COMPLETED);
			played.add(playlist.getCurrentIndex());
		}
		assertEquals(playlist.size(), played.size());
	}

	@Test
	public void anAudioItemSurvivesAParcel() {
		// Item 3, the live stream, is parceled with an artist set, to check that the optional
		// field and the stream type survive.
		AudioItem item = boardPlaylist(Playlist.RepeatMode.OFF).getItem(3);
		item.artist = "Artist";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(copy.isSameAs(item));
		assertEquals(item.description, copy.description);
		assertEquals("Artist", copy.artist);
		assertTrue(copy.type.isLiveStream());
		assertFalse(AudioItem.empty().isSameAs(item));
	}
}
