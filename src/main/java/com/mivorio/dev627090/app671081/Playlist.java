package com.mivorio.dev627090.app671081;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A soundboard's track list with its current track and its play order. A PlaylistExpander builds
 * it from the board's track arrays; a PlaylistLoader saves it to and loads it from a JSON file in
 * the app's files directory.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { AUTOMATIC }

	/**
	 * MANUAL is a press of next; COMPLETED the end of a track, which repeats the track in
	 * ONE_TRACK mode.
	 */
	public enum AdvanceReason { MANUAL, COMPLETED }

	public String id;
	public String title;
	/**
	 * The asset folder that the uris of the sound assets are relative to.
	 */
	public String folder;
	public String creator;
	public String annotation;
	public String info;
	public String image;
	public String ownerClassName;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * What the player last reported for this playlist, as the screens record it; a new one is stopped.
	 */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * The play order, as indexes into items; shuffle() mixes it. applyShuffleMode() keeps it to
	 * the shuffle mode.
	 */
	private final List<Integer> order = new ArrayList<Integer>();
	private boolean shuffled;
	private int currentIndex = -1;

	private void add(AudioItem item) {
		order.add(items.size());
		items.add(item);
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * The index of this very item, or -1.
	 */
	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. At the end it wraps round unless repeat is OFF, when
	 * it stays and returns false. A completed track plays again in ONE_TRACK mode.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(currentIndex)) {
			return true;
		}
		applyShuffleMode();
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size()) {
			if (repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	/**
	 * Moves to the previous track in play order; at the start it wraps round unless repeat is OFF.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		applyShuffleMode();
		int position = order.indexOf(currentIndex) - 1;
		if (position < 0) {
			if (repeatMode == RepeatMode.OFF && isValidIndex(currentIndex)) {
				return false;
			}
			position = order.size() - 1;
		}
		currentIndex = order.get(position);
		return true;
	}

	public void shuffle() {
		Collections.shuffle(order);
		shuffled = true;
	}

	/**
	 * Puts order in line with shuffleMode, however that was set: list order when SEQUENTIAL, else
	 * a mixed order, mixed now when it is not yet.
	 */
	private void applyShuffleMode() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			Collections.sort(order);
			shuffled = false;
		} else if (!shuffled) {
			shuffle();
		}
	}

	public boolean hasSameOrder(Playlist other) {
		return other != null && order.equals(other.order);
	}

	/**
	 * The same playlist, maybe another copy of it: the ids are equal. (Whether it is this very
	 * object is equals(Object), by identity.)
	 */
	public boolean matches(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * The screens call this before they compare their playlist with the player's; a playlist
	 * needs nothing done for that.
	 */
	static void ensureLoaded() {
	}

	/**
	 * A playlist is expandable, and goes through its playlist manager, when it has tracks other
	 * than sound assets.
	 */
	static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.valueOf(types[i]) != AudioItem.TrackType.ASSET) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a playlist from the parallel arrays of a board's tracks.
	 */
	public static class PlaylistExpander {
		private enum ExpanderState { PENDING, RUNNING, CANCELLED, FINISHED }

		public String playlistId;
		public String title;
		public String folder = "audio";
		public String creator;
		public String annotation;
		public String info;
		public String image;
		public String ownerClassName;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile ExpanderState state = ExpanderState.PENDING;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String playlistId, String title) {
			this.playlistId = playlistId;
			this.title = title;
		}

		/**
		 * Expands the track arrays given by their resource ids.
		 */
		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int trackTypesResId) {
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
		}

		/**
		 * Adds one track per file; the types are names of AudioItem.TrackType. Stops when cancelled.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (state == ExpanderState.PENDING) {
				state = ExpanderState.RUNNING;
			}
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(trackTypes[i])));
			}
			if (!isCancelled()) {
				state = ExpanderState.FINISHED;
			}
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = playlistId;
			playlist.title = title;
			playlist.folder = folder;
			playlist.creator = creator;
			playlist.annotation = annotation;
			playlist.info = info;
			playlist.image = image;
			playlist.ownerClassName = ownerClassName;
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			for (AudioItem item : items) {
				playlist.add(item);
			}
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		public void cancel() {
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		public boolean isPending() {
			return state == ExpanderState.PENDING;
		}

		public boolean isRunning() {
			return state == ExpanderState.RUNNING;
		}
	}

	/**
	 * Saves a playlist to a JSON file in the app's files directory and loads it back: load reads
	 * the file and its header with the save time, read then gives the playlist.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

		public volatile LoaderState state = LoaderState.PENDING;
		/**
		 * When the file was saved, in ms since the epoch.
		 */
		public long timestamp;
		private Playlist playlist;
		private JSONObject playlistObject;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		/**
		 * Reads the file; a missing one throws FileNotFoundException, a broken one IOException.
		 */
		public void load(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try {
				JSONObject file = new JSONObject(readText(context.openFileInput(filename)));
				timestamp = file.getJSONObject("header").getLong("timestamp");
				playlistObject = file.getJSONObject("playlist");
			}
			catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		/**
		 * The playlist of the file that load read, or null when cancelled.
		 */
		public Playlist read(Context context) throws IOException {
			if (isCancelled() || playlistObject == null) {
				return null;
			}
			try {
				playlist = new Playlist();
				playlist.id = playlistObject.optString("id", null);
				playlist.title = playlistObject.optString("title", null);
				playlist.folder = playlistObject.optString("folder", null);
				playlist.creator = playlistObject.optString("creator", null);
				playlist.annotation = playlistObject.optString("annotation", null);
				playlist.info = playlistObject.optString("info", null);
				playlist.image = playlistObject.optString("image", null);
				JSONArray itemArray = playlistObject.getJSONArray("items");
				for (int i = 0; i < itemArray.length() && !isCancelled(); i++) {
					JSONObject itemObject = itemArray.getJSONObject(i);
					AudioItem item = new AudioItem(itemObject.getString("uri"), itemObject.optString("title", null),
							itemObject.optString("description", null),
							AudioItem.TrackType.valueOf(itemObject.getString("type")));
					item.artist = itemObject.optString("artist", null);
					item.album = itemObject.optString("album", null);
					item.year = itemObject.optString("year", null);
					playlist.add(item);
				}
			}
			catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			if (isCancelled()) {
				return null;
			}
			state = LoaderState.FINISHED;
			return playlist;
		}

		/**
		 * Writes the playlist given to the constructor, stamped with the current time.
		 */
		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try {
				JSONArray itemArray = new JSONArray();
				for (AudioItem item : playlist.items) {
					itemArray.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				JSONObject playlistObject = new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("folder", playlist.folder).put("creator", playlist.creator)
						.put("annotation", playlist.annotation).put("info", playlist.info)
						.put("image", playlist.image).put("items", itemArray);
				timestamp = System.currentTimeMillis();
				JSONObject file = new JSONObject().put("header", new JSONObject().put("timestamp", timestamp))
						.put("playlist", playlistObject);
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(file.toString().getBytes("UTF-8"));
				}
				finally {
					out.close();
				}
			}
			catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			state = LoaderState.FINISHED;
		}

		private static String readText(InputStream in) throws IOException {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, count);
				}
				return bytes.toString("UTF-8");
			}
			finally {
				in.close();
			}
		}
	}
}
