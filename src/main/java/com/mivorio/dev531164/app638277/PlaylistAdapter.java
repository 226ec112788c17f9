/*
 * Shows a playlist in a RecyclerView, one row per track, drawn from the layout passed to the
 * constructor. Row clicks and context-menu requests go to the two listeners, with the row's
 * position as it stands at that moment. setPlaylist swaps the whole list and redraws every row. A
 * null playlist shows no rows.
 */
package com.mivorio.dev531164.app638277;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, one row each (a copy of layout audio_list_row_audio179571): the
 * track's title and description, and a mark on the current track that shows whether it is
 * paused.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
	public interface ContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		final ImageView current;

		ViewHolder(View row)
		{
			super(row);
			title = (TextView)row.findViewById(R.id.row_title);
			description = (TextView)row.findViewById(R.id.row_description);
			current = (ImageView)row.findViewById(R.id.row_current);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// getAdapterPosition is read at click time, so it follows moves made after binding; it
			// is RecyclerView.NO_POSITION while a pending change removes the row.
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}

	private final LayoutInflater inflater;
	private final ContextMenuListener contextMenuListener;
	private final ItemClickListener itemClickListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ContextMenuListener contextMenuListener, ItemClickListener itemClickListener,
			Playlist playlist, int rowLayoutRes)
	{
		inflater = LayoutInflater.from(context);
		this.contextMenuListener = contextMenuListener;
		this.itemClickListener = itemClickListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	/**
	 * @return the track at position, or null when there is none
	 */
	public AudioItem getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// The whole list is replaced, so no finer change notice fits.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		// A null playlist gives zero rows, so onBindViewHolder is never called without a playlist.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// The parent supplies the row root's layout params, but attachToRoot stays false because
		// RecyclerView adds the row itself.
		return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// GONE drops an empty or null description from the layout, so the row closes up around the
		// title.
		holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
		// INVISIBLE keeps the mark's space on every row, so titles line up whether or not a row is
		// current.
		holder.current.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
		// The pause icon shows only in the Paused state; every other state shows play.
		holder.current.setImageResource(playlist.playerState == AudioService.PlayerState.Paused
				? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
	}
}
