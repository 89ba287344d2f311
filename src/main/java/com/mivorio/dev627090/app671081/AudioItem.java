package com.mivorio.dev627090.app671081;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a sound asset (its uri is the file name under the playlist's folder),
 * a remote file or a live stream (its uri is the URL).
 */
public class AudioItem implements Parcelable {
	/**
	 * The names the track type arrays use.
	 */
	public enum TrackType {
		ASSET, REMOTE_FILE, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public String title;
	public String description;
	public String uri;
	public TrackType type;
	public String artist;
	public String album;
	public String year;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * The shared item that stands for "no track"; it is the same as no playlist entry.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * A remote file can be downloaded to the cache; assets and live streams cannot.
	 */
	public boolean isDownloadable() {
		return type == TrackType.REMOTE_FILE;
	}

	/**
	 * Remote files and live streams are shared with their address.
	 */
	public boolean shouldShareUri() {
		return !isAsset();
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
	}

	public static boolean areSame(AudioItem first, AudioItem second) {
		return (first == null) ? (second == null) : first.isSameAs(second);
	}

	private static boolean equal(String first, String second) {
		return (first == null) ? (second == null) : first.equals(second);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
