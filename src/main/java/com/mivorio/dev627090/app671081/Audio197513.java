/*
 * Sets up one soundboard screen from its resource arrays and row layout. Its playlist is kept
 * through static calls on Audio197513_PlaylistManager. Each override below builds a new handler
 * bound to this activity.
 */
package com.mivorio.dev627090.app671081;

/**
 * Soundboard 197513: its tracks, played when tapped, and their info through
 * Audio197513MetadataCallback, Audio197513TrackInfoListener, Audio197513UntaggedInfoRunnable and
 * Audio197513NoInfoRunnable.
 */
public class Audio197513 extends SoundboardActivity {
	public Audio197513() {
		super(R.string.Audio197513_activity_title, R.array.Audio197513_track_files, R.array.Audio197513_track_titles,
				R.array.Audio197513_track_descriptions, R.array.Audio197513_track_types, R.layout.audio_list_row_audio197513);
	}

	@Override
	Playlist getServicePlaylist() {
		return Audio197513_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setServicePlaylist(Playlist playlist) {
		Audio197513_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	MetadataFetchTask.LoadCallback newStreamInfoCallback(AudioItem item) {
		return new Audio197513MetadataCallback(this, item);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item) {
		return new Audio197513TrackInfoListener(this, item);
	}

	/**
	 * The fallback takes the item because it still fills dialog 2 from the item's own title and
	 * description, with the other fields blank.
	 */
	@Override
	Runnable newTrackInfoFallback(AudioItem item) {
		return new Audio197513UntaggedInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoError() {
		// The error handler needs no item: it only closes dialog 3 and shows a toast.
		return new Audio197513NoInfoRunnable(this);
	}
}
