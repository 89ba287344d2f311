package com.mivorio.dev627090.app671081;

import android.os.AsyncTask;

/**
 * The track info lookup a screen keeps while its progress dialog is up, so that it can cancel it:
 * a MetadataFetchTask for a live stream, an AssetInfoTask or a RemoteTrackInfoTask for a file.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
