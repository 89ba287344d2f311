/*
 * Keeps a RecyclerView in step with one Playlist that can be null or replaced at any time. Item
 * counts and lookups always read the current playlist field. Each view holder binds its row to the
 * two listeners once, when it is created. A tap or long press reports the holder's live adapter
 * position rather than the position it was bound at.
 */
package com.mivorio.dev627090.app671081;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks by their titles, one row of the screen's row layout (a TextView) per
 * track. A tap tells the screen's ItemClickListener, a long press asks its ContextMenuListener to
 * fill the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	/**
	 * Not final, because setPlaylist swaps it; while it is null the list shows no rows.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
			Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, since the new playlist may differ from the old one in size and order
		// throughout.
		notifyDataSetChanged();
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView adds the row itself; the layout's root
		// must be a TextView, since onBindViewHolder casts itemView to one.
		return new TrackViewHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	/**
	 * Only positions below getItemCount are bound, so the playlist is non-null here. setSelected
	 * marks only the row at the playlist's current index.
	 */
	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		((TextView) holder.itemView).setText(getItem(position).title);
		holder.itemView.setSelected(playlist.isCurrentIndex(position));
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	class TrackViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		TrackViewHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition gives the row's position at the time of the tap; it can be
			// NO_POSITION (-1) while a change is pending, and it is passed on as is.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// The listener fills menu itself, keyed by the row's current position.
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
