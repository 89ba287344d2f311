package com.mivorio.dev627090.app671081;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a file's tags with MediaMetadataRetriever off the UI thread and hands them to its
 * TrackInfoListener; the subclasses say where the file is.
 */
abstract class TrackTagsTask<Source> extends TrackInfoTask<Source, TrackInfo> {
	private final TrackInfoListener listener;

	TrackTagsTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	abstract void setDataSource(MediaMetadataRetriever retriever, Source source) throws IOException;

	@Override
	protected TrackInfo doInBackground(Source... sources) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			setDataSource(retriever, sources[0]);
			return new TrackInfo(retriever);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}
}
