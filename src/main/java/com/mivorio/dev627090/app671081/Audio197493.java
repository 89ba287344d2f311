/*
 * Connects one soundboard screen to its resources, its playlist holder and its track info
 * callbacks. The constructor hands resource ids to SoundboardActivity, the playlist methods
 * forward to Audio197493_PlaylistManager, and each factory method returns a callback bound to this
 * activity.
 */
package com.mivorio.dev627090.app671081;

/**
 * Soundboard 197493: its tracks, played when tapped, and their info through
 * Audio197493MetadataCallback, Audio197493TrackInfoListener, Audio197493UntaggedInfoRunnable and
 * Audio197493NoInfoRunnable, which call the track info steps by their own names.
 */
public class Audio197493 extends SoundboardActivity {
	public Audio197493() {
		super(R.string.Audio197493_activity_title, R.array.Audio197493_track_files, R.array.Audio197493_track_titles,
				R.array.Audio197493_track_descriptions, R.array.Audio197493_track_types, R.layout.audio_list_row_audio197493);
	}

	@Override
	Playlist getServicePlaylist() {
		return Audio197493_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setServicePlaylist(Playlist playlist) {
		Audio197493_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	MetadataFetchTask.LoadCallback newStreamInfoCallback(AudioItem item) {
		return new Audio197493MetadataCallback(this, item);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item) {
		return new Audio197493TrackInfoListener(this, item);
	}

	@Override
	Runnable newTrackInfoFallback(AudioItem item) {
		return new Audio197493UntaggedInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoError() {
		return new Audio197493NoInfoRunnable(this);
	}

	/**
	 * These three methods only forward to the superclass track info steps, under the names that
	 * Audio197493TrackInfoListener and Audio197493UntaggedInfoRunnable call. The order of the
	 * steps is set by those callers: the listener refreshes the views before it resets loading,
	 * and the runnable does it the other way round.
	 */
	void clearPendingTrackInfo() {
		prepareTrackInfo();
	}

	void refreshTrackInfoViews() {
		updateTrackInfoFields();
	}

	void resetTrackInfoLoading() {
		refreshTrackInfoState();
	}
}
