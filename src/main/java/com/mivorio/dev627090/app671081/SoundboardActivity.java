package com.mivorio.dev627090.app671081;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The screen of a board that offers its tracks and no more: the board's playlist service expands
 * them from the board's arrays and saves them to the board's file, or loads them from it; a tapped
 * track plays in SoundboardService; a long press asks for the track's info, which the board's own
 * helpers put in the track info fields. A board names its arrays, its service's playlist and its
 * helpers.
 */
abstract class SoundboardActivity extends MivorioActivity
		implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static final String PACKAGE = "com.mivorio.dev627090.app671081.";
	/** Dialog 2 shows the track info, dialog 3 waits for it; the helpers swap them. */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	private static final int CTX_MENU_ID_TRACK_INFO = 6;
	private static final MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	private final String board = getClass().getSimpleName();
	private final int titleId;
	private final int filesId;
	private final int titlesId;
	private final int descriptionsId;
	private final int typesId;
	private final int rowLayoutId;
	/** Created with the screen, so what it runs runs on the screen's thread. */
	private final Handler handler = new Handler();
	private RecyclerView recyclerView;
	private View trackInfoView;
	private Playlist playlist;
	private AudioService audioService;
	private AudioItem pendingTrack;

	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	volatile String lastBadHtml;

	SoundboardActivity(int titleId, int filesId, int titlesId, int descriptionsId, int typesId, int rowLayoutId) {
		this.titleId = titleId;
		this.filesId = filesId;
		this.titlesId = titlesId;
		this.descriptionsId = descriptionsId;
		this.typesId = typesId;
		this.rowLayoutId = rowLayoutId;
	}

	/** The playlist the board's service loaded or expanded last. */
	abstract Playlist getServicePlaylist();

	/** Gives the board's service the playlist to expand. */
	abstract void setServicePlaylist(Playlist playlist);

	abstract MetadataFetchTask.LoadCallback newStreamInfoCallback(AudioItem item);

	abstract TrackInfoListener newTrackInfoListener(AudioItem item);

	/** Shows the item's own title and description when its tags cannot be read. */
	abstract Runnable newTrackInfoFallback(AudioItem item);

	/** Tells that there was no track to look up. */
	abstract Runnable newTrackInfoError();

	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioService = null;
		}
	};

	/**
	 * A missing or day-old file has the board expanded and saved; a loaded or expanded playlist is
	 * shown.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
				expander.playlistId = board + "/playlist_671081_627090_" + board.substring(5);
				expander.ownerClassName = SoundboardActivity.this.getClass().getName();
				setServicePlaylist(expander.build());
				startService(managerIntent("EXPAND")
						.putExtra(PACKAGE + "PlaylistManager.extra.FILES_RES_ID", filesId)
						.putExtra(PACKAGE + "PlaylistManager.extra.TITLES_RES_ID", titlesId)
						.putExtra(PACKAGE + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId)
						.putExtra(PACKAGE + "PlaylistManager.extra.TRACK_TYPES_RES_ID", typesId)
						.putExtra(PACKAGE + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
			} else {
				playlist = getServicePlaylist();
				recyclerView.setAdapter(new PlaylistAdapter(SoundboardActivity.this, SoundboardActivity.this,
						SoundboardActivity.this, playlist, rowLayoutId));
			}
		}
	};

	private Intent managerIntent(String action) {
		return new Intent(PACKAGE + board + ".PlaylistManager.action." + action)
				.setClassName(this, getClass().getName() + "_PlaylistManager")
				.putExtra(PACKAGE + "PlaylistManager.extra.FILENAME", board + "_playlist.json");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(titleId);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		IntentFilter filter = new IntentFilter();
		for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" })
			filter.addAction(PACKAGE + board + ".PlaylistManager.broadcast." + broadcast);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(playlistReceiver, filter);
		bindService(new Intent(this, SoundboardService.class), audioConnection, Context.BIND_AUTO_CREATE);
		startService(managerIntent("LOAD"));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(playlistReceiver);
		unbindService(audioConnection);
		super.onDestroy();
	}

	@Override
	public void onItemClick(int position) {
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			startService(new Intent(audioService.getPlayAction(), null, this, SoundboardService.class)
					.putExtra(PACKAGE + "extra.TRACK_INDEX", position));
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		menu.add(CTX_MENU_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		pendingTrack = playlist.getItem(item.getItemId());
		showDialog(DIALOG_TRACK_INFO_PROGRESS);
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_TRACK_INFO) {
			trackInfoView = getLayoutInflater().inflate(R.layout.audio_track_info, null);
			updateTrackInfoFields();
			return new android.support.v7.app.c.a(this).a().a(trackInfoView).b();
		}
		ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.getting_track_info));
		return progress;
	}

	/**
	 * Showing dialog 3 looks the pending track up: a live stream's status page, an asset's or a
	 * remote file's tags. What cannot be looked up is told once showDialog is done.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id != DIALOG_TRACK_INFO_PROGRESS)
			return;
		AudioItem item = pendingTrack;
		if (item == null)
			handler.post(newTrackInfoError());
		else if (item.type.isLiveStream())
			new MetadataFetchTask(newStreamInfoCallback(item)).execute(item.uri);
		else if (!item.isAsset())
			new RemoteTrackInfoTask(newTrackInfoListener(item)).execute(item.uri);
		else {
			try {
				new AssetInfoTask(newTrackInfoListener(item)).execute(getAssets().openFd(playlist.folder + "/" + item.uri));
			} catch (IOException e) {
				handler.post(newTrackInfoFallback(item));
			}
		}
	}

	/**
	 * Shows a live stream's status as its page gave it; TrackMetadata.empty(), for a page that could
	 * not be read, shows the item alone.
	 */
	void showTrackInfo(AudioItem item, TrackMetadata metadata) {
		removeDialog(DIALOG_TRACK_INFO_PROGRESS);
		prepareTrackInfo();
		String eol = System.getProperty("line.separator");
		trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + eol + eol + metadata.getSongTitle() : item.title;
		trackInfoShoutcast = metadata == TrackMetadata.empty() ? ""
				: getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
						+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol
						+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol
						+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol
						+ getString(R.string.metadata_bitrate, metadata.bitrate);
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
		updateTrackInfoFields();
		showingTrackInfo = true;
		refreshTrackInfoState();
		showDialog(DIALOG_TRACK_INFO);
	}

	/** The lookup has answered: no track waits for it any more. */
	void prepareTrackInfo() {
		pendingTrack = null;
	}

	/**
	 * Puts the track info fields in the info dialog's view, once there is one; an empty field hides
	 * its section.
	 */
	void updateTrackInfoFields() {
		if (trackInfoView == null)
			return;
		((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
		showTrackInfoField(trackInfoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
		showTrackInfoField(trackInfoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
		showTrackInfoField(trackInfoYear, R.id.year_heading, R.id.year_line, R.id.year_text);
		showTrackInfoField(trackInfoShoutcast, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
		showTrackInfoField(trackInfoDescription, R.id.description_heading, R.id.description_line, R.id.description_text);
	}

	private void showTrackInfoField(String text, int headingId, int lineId, int textId) {
		int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/** The info dialog opens at the top of the new track's info. */
	void refreshTrackInfoState() {
		if (trackInfoView != null)
			trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
	}
}
