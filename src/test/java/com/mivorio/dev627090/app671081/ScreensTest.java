/*
 * Runs the same tests once for each soundboard screen named in screens(). Each test opens the
 * screen with an explicit intent and lets pump() run every service it starts. It then drives the
 * screen through taps, menus and context menus, and checks what the bound SoundboardService plays,
 * what the views show, the intents sent and the toasts. A local HTTP server on a free port serves
 * /remote.wav from an app asset and the status page /7.html, whose body and request count the
 * tests control.
 */
package com.mivorio.dev627090.app671081;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Every soundboard screen as Android runs it: opened with its intent, its started services run from
 * the intents it recorded, SoundboardService bound to it, the board's remote file and live stream's
 * status page served on 127.0.0.1. A screen joins the tests with its line in screens().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Prefixes of class names and of SetRingtoneService's extra keys.
	 */
	private static final String PACKAGE = "com.mivorio.dev627090.app671081.";
	private static final String RINGTONE = PACKAGE + "SetRingtoneService.";
	/**
	 * Body of the status page. The track-info test reads back 12 and 9 as current and unique
	 * listeners, 30 as the peak, and the song title.
	 */
	private static final String SHOUTCAST = "<html><body>12,1,30,100,9,128,Song of the hour</body></html>";

	/** The screens under test, by class name. */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<String> screens() {
		// Each name yields one test-class instance, and the runner shows the name in the test
		// name.
		return Arrays.asList("Audio197490", "Audio197494", "Audio197495", "Audio197496", "Audio197497", "Audio197498",
				"Audio197499", "Audio197500", "Audio197501", "Audio197502", "Audio197503", "Audio197504",
				"Audio197505", "Audio197507", "Audio197508", "Audio197509", "Audio197510", "Audio197511",
				"Audio197512", "Audio197514", "Audio197515", "Audio197516", "Audio197517", "Audio197518",
				"Audio197519");
	}

	private final String screen;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> started = new ArrayList<>();
	private HttpServer server;
	private ServiceController<SoundboardService> player;
	private AudioCacheService cache;
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	/** The status page served, or null for an error; and how often it was asked for. */
	private String statusPage = SHOUTCAST;
	private int statusRequests;

	public ScreensTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception {
		// Every media source reports 100000 ms, so the total time shows 1:40: 100000 / 1000 = 100
		// s, which is 1 minute 40 seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
		// AsyncTasks run on the calling thread, so lookups and loads finish within the call that
		// starts them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Only the status page is counted, which lets a test prove it was not fetched again.
			if (path.equals("/7.html"))
				statusRequests++;
			// A null body means 404 with length -1, for a null statusPage or any unknown path.
			byte[] body = path.equals("/7.html") ? (statusPage != null ? statusPage.getBytes() : null)
					: path.equals("/remote.wav") ? app.getAssets().open("audio/sound1.wav").readAllBytes() : null;
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null)
					out.write(body);
			}
		});
		server.start();
		// The service is created once, and its binder is handed to every bindService call for
		// SoundboardService, so the screen talks to this same instance.
		player = Robolectric.buildService(SoundboardService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class),
				player.get().onBind(new Intent()));
		open();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@SuppressWarnings("unchecked")
	private void open() throws Exception {
		// The screen's class is loaded by name, built with an explicit intent and carried through
		// setup. pump then runs the playlist work the screen started, and this must happen before
		// the adapter is read below.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(PACKAGE + screen);
		controller = Robolectric.buildActivity(type, new Intent().setClassName(app, PACKAGE + screen)).setup();
		activity = controller.get();
		pump();
		// The board names its server 127.0.0.1:8089; the tests serve it on a free port.
		for (int i = 0; i < adapter().getItemCount(); i++)
			adapter().getItem(i).uri = adapter().getItem(i).uri.replace(":8089", ":" + server.getAddress().getPort());
	}

	/** Runs the services the screen started, as Android would, until none is left. */
	@SuppressWarnings("unchecked")
	private void pump() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// Each start request is recorded in started and then dispatched by type. The player gets
		// another start on its single instance, and each AudioCacheService start builds a new
		// service kept in cache. SetRingtoneService is only recorded, and any other IntentService
		// is built and run synchronously. Idling after each one lets broadcasts and posted work
		// run, which may start more services.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			started.add(intent);
			String name = intent.getComponent().getClassName();
			if (name.equals(SoundboardService.class.getName()))
				player.withIntent(intent).startCommand(0, 1);
			else if (name.equals(AudioCacheService.class.getName()))
				cache = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
			else if (!name.equals(SetRingtoneService.class.getName()))
				Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(name), intent).create()
						.handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private PlaylistAdapter adapter() {
		return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
	}

	private View row(int position) {
		// The recycler's first child holds the rows, so a position here indexes that child's
		// children.
		return ((ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
	}

	private String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private void click(int id) throws Exception {
		assertTrue(activity.findViewById(id).performClick());
		pump();
	}

	private void menu(int id) throws Exception {
		shadowOf(activity).clickMenuItem(id);
		pump();
	}

	/** Picks the item of the given group (the action) in the context menu of the track's row. */
	private void contextMenu(int position, int group) throws Exception {
		ContextMenu menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		MenuItem picked = null;
		// When several items share the group, the last one wins.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				picked = menu.getItem(i);
		if (group > 10) {
			// Download (11, 12) is handled but not offered in the menu.
			picked = new RoboMenuItem(position);
			((RoboMenuItem) picked).setGroupId(group);
		}
		// A group with no menu item fails here rather than passing null to the screen.
		assertNotNull(picked);
		activity.onContextItemSelected(picked);
		pump();
	}

	private AudioService service() {
		return player.get();
	}

	/** A shuffle or repeat mode as the screens keep it. */
	private String mode(String key) {
		// The screens keep both modes in the preferences file named by PACKAGE plus AudioActivity,
		// under the PLAYLIST_MODE and REPEAT_MODE keys.
		return app.getSharedPreferences(PACKAGE + "AudioActivity", 0).getString(key, null);
	}

	@Test
	public void opensWithTheBoardsTracksExpandedByItsPlaylistService() {
		// The expected titles come from the array named after the screen, so each screen is
		// checked against its own board.
		String[] titles = app.getResources().getStringArray(
				app.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName()));
		assertEquals(titles.length, adapter().getItemCount());
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], ((TextView) row(i)).getText().toString());
		// The saved file shows that the first open expanded the board and saved it.
		assertTrue(app.getFileStreamPath(screen + "_playlist.json").exists());
		String title = app.getString(app.getResources().getIdentifier(screen + "_activity_title", "string",
				app.getPackageName()));
		assertEquals(title, activity.getTitle().toString());
		assertEquals(title, ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
	}

	/** On the next start the board's tracks come from the file its service saved. */
	public void reopensWithTheTracksLoadedFromTheSavedFile() throws Exception {
		// The screen is torn down and reopened, and no EXPAND intent may be among the new starts,
		// so the tracks must have come from the file.
		controller.pause().stop().destroy();
		started.clear();
		open();
		assertEquals("Second sound", ((TextView) row(1)).getText().toString());
		for (Intent intent : started)
			assertFalse((PACKAGE + screen + ".PlaylistManager.action.EXPAND").equals(intent.getAction()));
	}

	public void aTappedTrackPlays() throws Exception {
		row(0).performClick();
		pump();
		assertTrue(service().isPlaying());
		assertEquals("First sound", service().getCurrentItem().title);
	}

	@Test
	public void aTappedTrackPlaysAndTheControlsFollow() throws Exception {
		aTappedTrackPlays();
		// The title view shows the service's now-playing text, and the pause button is visible
		// only while playing.
		assertEquals(service().getNowPlayingText(), text(activity.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertEquals(100000, seekBar.getMax());
		assertEquals("1:40", text(activity.getWindow().getDecorView(), R.id.time_total));
		// A user drag to 65000 ms seeks the service, and the current time then reads 1:05, which
		// is 65 s.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(65000, service().getPosition());
		assertEquals("1:05", text(activity.getWindow().getDecorView(), R.id.time_current));

		click(R.id.pause);
		assertTrue(service().isPaused());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		click(R.id.play);
		assertTrue(service().isPlaying());
		click(R.id.next);
		assertEquals("Second sound", service().getCurrentItem().title);
		click(R.id.prev);
		assertEquals("First sound", service().getCurrentItem().title);
		// Stop resets the current time to 0:00.
		click(R.id.stop);
		assertTrue(service().isStopped());
		assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossARestart() throws Exception {
		// One tap on each indicator moves sequential play to SHUFFLE and repeat to ONE_TRACK, and
		// the repeat mode reaches the service too.
		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		assertEquals("SHUFFLE", mode("PLAYLIST_MODE"));
		assertEquals("ONE_TRACK", mode("REPEAT_MODE"));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		// The menu then sets the modes to SEQUENTIAL and ALL_TRACKS.
		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_all);
		assertEquals("SEQUENTIAL", mode("PLAYLIST_MODE"));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

		// After a restart, the menu's checked items must match the modes saved before it.
		controller.pause().stop().destroy();
		open();
		Menu menu = shadowOf(activity).getOptionsMenu();
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void shareSendsThePlayingTracksText() throws Exception {
		row(1).performClick();
		pump();
		// Share sends the listening_to text built from the now-playing text of row 1's track.
		menu(R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(app.getString(R.string.listening_to, service().getNowPlayingText()),
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void ringtoneNotificationAndAlarmStartSetRingtoneServiceAfterThePermissions() throws Exception {
		// WRITE_SETTINGS starts out refused, so the ringtone request from group 1 on row 1 first
		// opens a dialog.
		AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		contextMenu(1, 1);
		// Changing system settings is asked for first, on the system's screen.
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Allowing the op and returning OK from that screen leads on to the storage permission
		// request.
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission()
				.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Granting storage access then lets the ringtone request go on to SetRingtoneService.
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		pump();
		// Groups 2 and 3 ask for notification and alarm sounds, and with both permissions in place
		// each starts the service.
		contextMenu(0, 2);
		contextMenu(1, 3);
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] titles = { "Second sound", "First sound", "Second sound" };
		for (int i = 0; i < 3; i++) {
			// The last three started intents must be the three requests in order, each with its
			// type and the item's title.
			Intent intent = started.get(started.size() - 3 + i);
			assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
			assertEquals(types[i], intent.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
			assertEquals(titles[i], ((AudioItem) intent.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
		}

		int before = started.size();
		// Row 3 is a live stream, so setting it as a sound starts nothing and explains why in a
		// toast.
		contextMenu(3, 2);
		assertEquals(before, started.size());
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsAnAssetsTagsAndAStreamsStatus() throws Exception {
		// Each opening of the asset is a new descriptor: the tags go by the asset's place in the apk.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		DataSource source = DataSource.toDataSource("asset@" + app.getAssets().openFd("audio/sound2.wav").getStartOffset());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
		// Group 6 on row 1 opens the track info of the asset sound2.wav, whose tags come from the
		// metadata registered above.
		contextMenu(1, 6);
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		// These screens show the file's own title tag; the others the item's title.
		boolean tagTitle = Arrays.asList("Audio197495", "Audio197496", "Audio197497", "Audio197507", "Audio197510", "Audio197511", "Audio197512").contains(screen);
		assertEquals(tagTitle ? "Tagged title" : "Second sound", text(info, R.id.title_text));
		assertEquals("The Band", text(info, R.id.artist_text));
		assertEquals("1999", text(info, R.id.year_text));
		// No album tag was registered, so the album view is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		// The lookup is over, so a restart does not fetch again.
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		assertFalse(saved.containsKey("GettingTrackInfo"));
		// Robolectric prepares a managed dialog only when it creates it.
		activity.removeDialog(2);

		// Row 3's info comes from the status page: the title ends with its song, and the listener
		// lines are formatted from its counts.
		contextMenu(3, 6);
		info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertTrue(text(info, R.id.title_text).endsWith("Song of the hour"));
		assertTrue(text(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
		assertTrue(text(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_peak_listeners, 30)));
	}

	@Test
	public void aStreamWhoseStatusPageFailedShowsItsTitleWithoutFetchingAgain() throws Exception {
		// A null page makes the server answer 404. After that one failed request, asking again
		// shows the item's own title without fetching.
		statusPage = null;
		contextMenu(3, 6);
		assertEquals(1, statusRequests);
		activity.removeDialog(2);
		contextMenu(3, 6);
		assertEquals(1, statusRequests);
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals(adapter().getItem(3).title, text(info, R.id.title_text));
	}

	/** The progress dialog with no track to look up closes on the error toast. */
	public void trackInfoWithoutATrackTellsItFailed() throws Exception {
		// Showing progress dialog 3 with no lookup pending must end in the
		// unable_to_get_track_info toast.
		activity.showDialog(3);
		pump();
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	/** An asset's lookup still running when the screen is recreated ends, before the board has loaded. */
	@Test
	public void anAssetsTrackInfoPendingWhenTheScreenIsRecreatedIsAnswered() throws Exception {
		// A no-op executor leaves the asset's lookup queued and unfinished. Running tasks inline
		// again before the recreate lets the new screen's work complete.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		contextMenu(1, 6);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller.recreate();
		activity = controller.get();
		// Android shows the saved progress dialog again, and prepares it, before the playlist is loaded.
		activity.showDialog(3);
		pump();
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		// Once the dialog has been shown and the services have run, no lookup remains to be saved.
		assertFalse(saved.containsKey("GettingTrackInfo"));
	}

	@Test
	public void downloadCachesARemoteTrackThroughTheCacheService() throws Exception {
		String uri = adapter().getItem(2).uri;
		// Group 12 is a download, and row 2 is the remote file, which the cache service must fetch
		// from the local server and store.
		contextMenu(2, 12);
		assertNotNull(cache);
		assertTrue(cache.isCached(uri));
		assertTrue(new File(cache.getPath(uri)).exists());
	}

	@Test
	public void goToCurrentTrackTellsThatNoneIsPlaying() throws Exception {
		row(3).performClick();
		pump();
		// Row 3 was tapped, yet the menu must report that no track is current.
		menu(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void upReturnsToTheLauncher() throws Exception {
		// Up starts the launcher and finishes the screen.
		menu(android.R.id.home);
		assertEquals(LauncherActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
