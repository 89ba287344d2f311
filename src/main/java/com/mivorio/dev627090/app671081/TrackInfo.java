package com.mivorio.dev627090.app671081;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track's file. A tag the file lacks is null.
 */
final class TrackInfo {
	final String album;
	final String artist;
	final String title;
	final String year;

	TrackInfo(MediaMetadataRetriever retriever) {
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
