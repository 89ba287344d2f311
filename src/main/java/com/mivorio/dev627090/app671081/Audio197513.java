package com.mivorio.dev627090.app671081;

/**
 * Soundboard 197513: its tracks, played when tapped, and their info through Audio197513$16 to $19.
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
		return new Audio197513$16(this, item);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item) {
		return new Audio197513$17(this, item);
	}

	@Override
	Runnable newTrackInfoFallback(AudioItem item) {
		return new Audio197513$18(this, item);
	}

	@Override
	Runnable newTrackInfoError() {
		return new Audio197513$19(this);
	}
}
