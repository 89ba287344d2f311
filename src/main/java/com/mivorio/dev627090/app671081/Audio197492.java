/*
 * Connects one soundboard screen to its resources, its playlist holder and its track info
 * callbacks. The constructor hands the title, the track arrays and the row layout to
 * SoundboardActivity as resource ids. The playlist methods forward to the loaded-playlist methods
 * of Audio197492_PlaylistManager, and each factory method returns a new callback bound to this
 * activity.
 */
package com.mivorio.dev627090.app671081;

/**
 * Soundboard 197492: its tracks, played when tapped, and their info through
 * Audio197492MetadataCallback, Audio197492TrackInfoListener, Audio197492UntaggedInfoRunnable and
 * Audio197492NoInfoRunnable.
 */
public class Audio197492 extends SoundboardActivity {
	public Audio197492() {
		super(R.string.Audio197492_activity_title, R.array.Audio197492_track_files, R.array.Audio197492_track_titles,
				R.array.Audio197492_track_descriptions, R.array.Audio197492_track_types, R.layout.audio_list_row_audio197492);
	}

	@Override
	Playlist getServicePlaylist() {
		return Audio197492_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setServicePlaylist(Playlist playlist) {
		Audio197492_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	MetadataFetchTask.LoadCallback newStreamInfoCallback(AudioItem item) {
		return new Audio197492MetadataCallback(this, item);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item) {
		return new Audio197492TrackInfoListener(this, item);
	}

	/**
	 * Only this fallback and the listener get the item. The error runnable needs none, since it
	 * only closes dialog 3 and shows a toast.
	 */
	@Override
	Runnable newTrackInfoFallback(AudioItem item) {
		return new Audio197492UntaggedInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoError() {
		return new Audio197492NoInfoRunnable(this);
	}
}
