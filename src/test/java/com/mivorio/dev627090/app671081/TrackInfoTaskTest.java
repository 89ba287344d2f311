/*
 * Runs MetadataFetchTask, AssetInfoTask and RemoteTrackInfoTask with AsyncTask's background work
 * done inline. The main looper is then idled so their results reach the callbacks. A local
 * HttpServer on a free port answers every path with one status and page, records the path it was
 * asked for, and hands back a stream URI ending in ;stream.mp3. Tags come from the metadata
 * retriever shadow, keyed by the data source each task is expected to give the retriever.
 */
package com.mivorio.dev627090.app671081;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The three track info lookups: a live stream's 7.html status page, an asset's tags, a remote
 * file's tags.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	private HttpServer server;
	private String requestedPath;
	private TrackMetadata loaded;
	private String errorText;
	private int errorCode;
	private TrackInfo trackInfo;

	@Before
	public void runBackgroundWorkAtOnce() {
		// Background work runs at once on the test thread; the result still passes through the
		// main looper, hence the idle after each execute.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	/** Serves the page with the status on every path; gives the URI of a stream on that server. */
	private String serve(final int status, final String page) throws IOException {
		// Stops any earlier server, so each call gets a fresh port answering with only the new
		// status and page.
		stopServer();
		// Port 0 lets the system pick a free port, which is read back to build the URI.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requestedPath = exchange.getRequestURI().getPath();
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	private void fetch(String streamUri) {
		// Resets the fields so a callback that never runs shows up as null or 0; errorText is not
		// reset.
		loaded = null;
		errorCode = 0;
		new MetadataFetchTask(new MetadataFetchTask.LoadCallback() {
			public void onLoaded(TrackMetadata metadata) {
				loaded = metadata;
			}

			public void onError(String html, int code) {
				errorText = html;
				errorCode = code;
			}
		}).execute(streamUri);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aStreamsStatusPageGivesItsFields() throws IOException {
		// The fields are read in order as current, online, peak, max and unique listeners, then
		// bitrate, with the rest as the song title; the title keeps its own comma.
		fetch(serve(200, "<html><body>12,1,30,100,8,128,Band - Song, live</body></html>"));
		// The task asks for /7.html on the stream's host instead of the stream's own path.
		assertEquals("/7.html", requestedPath);
		assertEquals(0, errorCode);
		assertEquals(12, loaded.currentListeners);
		assertEquals(1, loaded.online);
		assertEquals(30, loaded.peakListeners);
		assertEquals(100, loaded.maxListeners);
		assertEquals(8, loaded.uniqueListeners);
		assertEquals(128, loaded.bitrate);
		assertEquals("Band - Song, live", loaded.getSongTitle());
	}

	@Test
	public void aFailedFetchGivesAnErrorThenEmptyMetadata() throws IOException {
		String stream = serve(200, "<html><body>Welcome</body></html>");
		fetch(stream);
		// A page without the expected fields gives -1. The error text is the stream URI, not the
		// page, and the callback still receives the shared empty metadata instance.
		assertEquals(-1, errorCode);
		assertEquals(stream, errorText);
		assertSame(TrackMetadata.empty(), loaded);

		stream = serve(404, "Not here");
		fetch(stream);
		// An HTTP 404 gives -3.
		assertEquals(-3, errorCode);
		assertEquals(stream, errorText);
		assertSame(TrackMetadata.empty(), loaded);

		stopServer();
		// The URI still points at the port of the server just stopped, so the connection fails and
		// gives -2.
		fetch(stream);
		assertEquals(-2, errorCode);
		assertSame(TrackMetadata.empty(), loaded);
	}

	@Test
	public void anAssetsAndARemoteFilesTagsGiveTitleAlbumArtistAndYear() throws IOException {
		TrackInfoListener listener = info -> trackInfo = info;
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.ogg");
		// The bytes only give the file some content; the tags come from metadata registered on the
		// shadow, not from parsing the file.
		Files.write(file.toPath(), new byte[] {'O', 'g', 'g', 'S'});
		AssetFileDescriptor afd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
		// The retriever is handed the descriptor, its start and its length.
		tag(DataSource.toDataSource(afd.getFileDescriptor(), 0, file.length()), "Asset title", "Asset album", "Asset artist", "1999");
		new AssetInfoTask(listener).execute(afd);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Asset title", trackInfo.title);
		assertEquals("Asset album", trackInfo.album);
		assertEquals("Asset artist", trackInfo.artist);
		assertEquals("1999", trackInfo.year);

		// Keyed by the same URL string that is passed to execute.
		tag(DataSource.toDataSource("http://127.0.0.1/b.mp3"), "Remote title", "Remote album", "Remote artist", "2001");
		new RemoteTrackInfoTask(listener).execute("http://127.0.0.1/b.mp3");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Remote title", trackInfo.title);
		assertEquals("Remote album", trackInfo.album);
		assertEquals("Remote artist", trackInfo.artist);
		assertEquals("2001", trackInfo.year);
	}

	/**
	 * Registers the four tags the tasks read for one data source.
	 */
	private static void tag(DataSource source, String title, String album, String artist, String year) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}
}
