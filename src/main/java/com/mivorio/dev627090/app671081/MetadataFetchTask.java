package com.mivorio.dev627090.app671081;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's status page, the 7.html at the root of the stream's server, and parses
 * it. Its body holds "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
final class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {
	/** The server answered with a page that is not a status page. */
	static final int ERROR_NOT_STATUS_PAGE = -1;
	/** The server could not be reached or read. */
	static final int ERROR_CONNECTION = -2;
	/** The server answered with an error status. */
	static final int ERROR_HTTP_STATUS = -3;

	/**
	 * Told on the UI thread. A failure calls onError with the stream's URI and one of the ERROR_
	 * codes, then onLoaded with TrackMetadata.empty(), so that the waiting dialog always gets an
	 * answer.
	 */
	interface LoadCallback {
		void onLoaded(TrackMetadata metadata);

		void onError(String streamUri, int errorCode);
	}

	private final LoadCallback callback;
	private String streamUri;
	private int errorCode;

	MetadataFetchTask(LoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(String... streamUris) {
		String page;
		streamUri = streamUris[0];
		try {
			URL stream = new URL(streamUri);
			URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
			// SHOUTcast servers send the page to browsers only; anyone else gets the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorCode = ERROR_HTTP_STATUS;
					return null;
				}
				page = read(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			errorCode = ERROR_CONNECTION;
			return null;
		}
		TrackMetadata metadata = parse(page);
		if (metadata == null)
			errorCode = ERROR_NOT_STATUS_PAGE;
		return metadata;
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (metadata == null) {
			callback.onError(streamUri, errorCode);
			metadata = TrackMetadata.empty();
		}
		callback.onLoaded(metadata);
	}

	private static String read(InputStream in) throws IOException {
		StringBuilder text = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			for (int c; (c = reader.read()) != -1; )
				text.append((char) c);
		} finally {
			reader.close();
		}
		return text.toString();
	}

	/** The fields of a status page, or null when the page is not one. */
	private static TrackMetadata parse(String page) {
		String lower = page.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>", start);
		if (start < 0 || end < 0)
			return null;
		// The song title is last and may itself hold commas.
		String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7)
			return null;
		try {
			return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
