/*
 * Each test drives the cache service through its action intents and then checks three things: the
 * STATUS values it broadcasts, in order; what isCached, getPath and getStatus report; and which
 * files exist on disk. Work the service hands to another service runs only when a test calls
 * runStartedService.
 */
package com.mivorio.dev627090.app671081;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.mivorio.dev627090.app671081.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * AudioCacheService started as Android starts it, with the services it starts run from the
 * intents it recorded, against a sound file served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix of the service's extra keys; STATUS, FROM_URI and FILENAME are appended to it.
	 */
	private static final String EXTRA = "com.mivorio.dev627090.app671081.extra.";
	// A WAV file of eight silent 8-bit samples.
	private static final byte[] SOUND = ByteBuffer.allocate(52).order(ByteOrder.LITTLE_ENDIAN)
			.put("RIFF".getBytes()).putInt(44).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
			.putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
			.put("data".getBytes()).putInt(8).put(new byte[] {-128, -128, -128, -128, -128, -128, -128, -128}).array();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The STATUS extras of every status-change broadcast, in the order they were received.
	 */
	private final List<String> statuses = new ArrayList<>();
	private HttpServer server;
	private String url;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/track.wav");
			exchange.getResponseHeaders().add("Content-Type", "audio/wav");
			// Any path but /track.wav gets 404 with length -1, which sends no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? SOUND.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (found) {
					out.write(SOUND);
				}
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.wav";
		IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.AudioCache.broadcast.STATUS_CHANGE");
		// With DEFAULT in the filter, a broadcast that carries that category still matches.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Builds the service with an intent of the given action and one extra, then runs onCreate and
	 * onStartCommand with start id 1.
	 */
	private ServiceController<AudioCacheService> start(String action, String extra, String value) {
		Intent intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action." + action, null, app,
				AudioCacheService.class).putExtra(EXTRA + extra, value);
		return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
	}

	// Runs the service the cache service started last, then delivers the broadcasts.
	@SuppressWarnings("unchecked")
	private void runStartedService() throws Exception {
		Intent intent = shadowOf(app).getNextStartedService();
		// The class is loaded by name, so any IntentService the cache service starts can be run
		// here.
		Class<? extends IntentService> service =
				(Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
		Robolectric.buildIntentService(service, intent).create().handleIntent();
		// Receivers registered with registerReceiver are called from the main looper, so the
		// statuses list fills only after this idle.
		ShadowLooper.idleMainLooper();
	}

	private AudioCacheService download(String fileUrl) throws Exception {
		AudioCacheService service = start("DOWNLOAD", "FROM_URI", fileUrl).get();
		runStartedService();
		return service;
	}

	@Test
	public void downloadEndsDownloadedWithTheFileInTheCache() throws Exception {
		AudioCacheService service = download(url);
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
		assertTrue(service.isCached(url));
		// The finished file lives inside the cache folder and holds exactly the served bytes, and
		// its temporary download file is gone.
		assertTrue(service.getPath(url).startsWith(service.getCacheFolder()));
		assertArrayEquals(SOUND, Files.readAllBytes(new File(service.getPath(url)).toPath()));
		assertFalse(new File(service.getTempPath(url)).exists());
	}

	@Test
	public void aMissingFileEndsInErrorAndLeavesNoFile() throws Exception {
		// Renaming the path to /missing.wav makes the server answer 404.
		String missing = url.replace("track", "missing");
		AudioCacheService service = download(missing);
		// The failure goes straight from QUEUED to ERROR, and neither the final file nor the
		// temporary file may remain.
		assertEquals(List.of("QUEUED", "ERROR"), statuses);
		assertFalse(service.isCached(missing));
		assertFalse(new File(service.getPath(missing)).exists());
		assertFalse(new File(service.getTempPath(missing)).exists());
	}

	@Test
	public void aSavedCacheIsLoadedByANewService() throws Exception {
		// The entry is put in place through the setters rather than by a download, so no network
		// is used.
		ServiceController<AudioCacheService> first = start("START", "FILENAME", null);
		first.get().setPath(url, "/cache/track.wav");
		first.get().setDownloaded(url, true);
		first.get().setStatus(url, CacheState.DOWNLOADED);
		// SAVE_CACHE goes to the same service instance with start id 2, and the file is written
		// when the service it starts is run.
		first.get().onStartCommand(new Intent("com.mivorio.dev627090.app671081.AudioCache.action.SAVE_CACHE")
				.putExtra(EXTRA + "FILENAME", "test_cache.dat"), 0, 2);
		runStartedService();
		first.destroy();

		AudioCacheService second = start("LOAD_CACHE", "FILENAME", "test_cache.dat").get();
		// The second service starts empty: hasItem is false until the load it hands off has run.
		assertFalse(second.hasItem(url));
		runStartedService();
		assertTrue(second.isCached(url));
		assertEquals("/cache/track.wav", second.getPath(url));
		assertEquals(CacheState.DOWNLOADED, second.getStatus(url));
	}

	@Test
	public void deleteRemovesTheFileAndTheCachedState() throws Exception {
		// Any AsyncTask the service starts runs inline, so work queued for the delete completes
		// before the assertions.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AudioCacheService service = download(url);
		File file = new File(service.getPath(url));
		service.onStartCommand(new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DELETE")
				.putExtra(EXTRA + "FROM_URI", url), 0, 2);
		// Idling the main looper delivers any results posted back to it.
		ShadowLooper.idleMainLooper();
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
		// After a delete the item stays known to the cache, back in READY rather than removed.
		assertEquals(CacheState.READY, service.getStatus(url));
	}
}
