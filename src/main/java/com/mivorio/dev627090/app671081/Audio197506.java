/*
 * Sets up one soundboard screen: the constructor hands SoundboardActivity its title, its track
 * file, title, description and type arrays, and its row layout. The overrides supply the playlist
 * store and build the four track-info handlers, each bound to this activity and, except the error
 * one, to the tapped item.
 */
package com.mivorio.dev627090.app671081;

/**
 * Soundboard 197506: its tracks, played when tapped, and their info through TrackLookupCallback,
 * TrackInfoReceiver, TrackInfoFallback and TrackInfoErrorHandler, which call the track info steps by
 * their own names.
 */
public class Audio197506 extends SoundboardActivity {
	public Audio197506() {
		super(R.string.Audio197506_activity_title, R.array.Audio197506_track_files, R.array.Audio197506_track_titles,
				R.array.Audio197506_track_descriptions, R.array.Audio197506_track_types, R.layout.audio_list_row_audio197506);
	}

	@Override
	Playlist getServicePlaylist() {
		// The playlist is read through a static call on Audio197506_PlaylistManager, not from a
		// field of this activity.
		return Audio197506_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setServicePlaylist(Playlist playlist) {
		Audio197506_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	MetadataFetchTask.LoadCallback newStreamInfoCallback(AudioItem item) {
		return new TrackLookupCallback(this, item);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item) {
		return new TrackInfoReceiver(this, item);
	}

	@Override
	Runnable newTrackInfoFallback(AudioItem item) {
		return new TrackInfoFallback(this, item);
	}

	@Override
	Runnable newTrackInfoError() {
		return new TrackInfoErrorHandler(this);
	}

	/**
	 * Each of the four methods below does no work of its own: it calls the one inherited method
	 * shown, passing on its arguments unchanged.
	 */
	void onTrackLookupResult(AudioItem item, TrackMetadata metadata) {
		showTrackInfo(item, metadata);
	}

	void clearPendingTrack() {
		prepareTrackInfo();
	}

	void setTrackInfoLayout() {
		updateTrackInfoFields();
	}

	void scrollTrackInfoToTop() {
		refreshTrackInfoState();
	}
}
