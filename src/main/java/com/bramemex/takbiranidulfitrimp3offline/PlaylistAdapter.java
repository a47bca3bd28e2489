/*
 * Binds each row to the playlist item at that position, reading title, description, the current
 * index and playerState from the Playlist itself, so the adapter keeps no copy of the data. The
 * list is swapped through setPlaylist, which redraws every row. Each RowHolder forwards taps and
 * context-menu creation to the two listeners with its current adapter position.
 */
package com.bramemex.takbiranidulfitrimp3offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A row per playlist item with its title and description. The current item's row is highlighted
 * and shows whether it plays or is paused. A tap and a long press go to the listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener contextMenuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnContextMenuListener contextMenuListener, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole dataset may differ, so every row is rebound.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist shows no rows, so onBindViewHolder, which reads playlist without a null
        // check, only runs once one is set.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        // A recycled holder may have been the current row, so other rows explicitly get 0, fully
        // transparent.
        holder.itemView.setBackgroundColor(current
                ? holder.itemView.getResources().getColor(R.color.row_current) : 0);
        AudioService.PlayState state = playlist.playerState;
        // Preparing also shows the play icon; only Paused shows the pause icon.
        if (current && (state == AudioService.PlayState.Playing || state == AudioService.PlayState.Paused
                || state == AudioService.PlayState.Preparing)) {
            holder.indicator.setImageResource(state == AudioService.PlayState.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space in the row's layout.
            holder.indicator.setVisibility(View.INVISIBLE);
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final ImageView indicator;
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            indicator = view.findViewById(R.id.row_indicator);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed
            // or before layout; listeners receive it as is, and Playlist.getItem returns null for
            // it.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // The same position rule as onClick applies to the context menu listener.
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
