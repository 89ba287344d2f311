/*
 * Connects one soundboard screen to its resources, its playlist holder and its track info
 * callbacks. The constructor hands the title, the track arrays and the row layout to
 * SoundboardActivity as resource ids. The playlist methods forward to static methods of
 * Audio197491_PlaylistManager, and each factory method returns a new callback bound to this
 * activity.
 */
package com.mivorio.dev627090.app671081;

/**
 * Soundboard 197491: its tracks, played when tapped, and their info through
 * Audio197491MetadataCallback, Audio197491TrackInfoListener, Audio197491UntaggedInfoRunnable and
 * Audio197491NoInfoRunnable.
 */
public class Audio197491 extends SoundboardActivity {
	public Audio197491() {
		super(R.string.Audio197491_activity_title, R.array.Audio197491_track_files, R.array.Audio197491_track_titles,
				R.array.Audio197491_track_descriptions, R.array.Audio197491_track_types, R.layout.audio_list_row_audio197491);
	}

	@Override
	Playlist getServicePlaylist() {
		return Audio197491_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setServicePlaylist(Playlist playlist) {
		Audio197491_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	MetadataFetchTask.LoadCallback newStreamInfoCallback(AudioItem item) {
		return new Audio197491MetadataCallback(this, item);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item) {
		return new Audio197491TrackInfoListener(this, item);
	}

	/**
	 * Only this fallback and the listener get the item. The error runnable needs none, since it
	 * just closes dialog 3 and shows a toast.
	 */
	@Override
	Runnable newTrackInfoFallback(AudioItem item) {
		return new Audio197491UntaggedInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoError() {
		return new Audio197491NoInfoRunnable(this);
	}
}
