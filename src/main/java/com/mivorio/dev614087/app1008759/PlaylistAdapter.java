/*
 * Binds a Playlist to RecyclerView rows and builds each row's context menu. The playlist reference
 * is shared by binding and menu building, and setPlaylist swaps it and redraws every row; while it
 * is null the list has no rows. Each TrackViewHolder registers itself on its row for clicks and
 * for context-menu creation, and hands the adapter position to the two listeners given at
 * construction. The screen's listener is called first, so its entries come before the ones the
 * holder adds.
 */
package com.mivorio.dev614087.app1008759;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked. A tap on a row goes to
 * the click listener. A row's context menu takes the screen's entries, then the player's and the
 * download cache's: each entry's group is its action and its id the position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    /**
     * Lets the screen add its own entries to a row's menu before the adapter adds the player and
     * cache entries.
     */
    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Inflated for every row; the holder looks up row_title, row_description and row_marker in it.
     */
    private final int rowLayoutRes;
    /**
     * Replaced by setPlaylist; null means an empty list.
     */
    private Playlist playlist;

    PlaylistAdapter(Context activity, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener,
                    Playlist playlist, int rowLayoutRes) {
        this.context = activity;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows because the new list may differ in size and at every position.
        notifyDataSetChanged();
    }

    /** The AudioItem at a position, or null. */
    Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // The playlist is not null here: rows are bound only for positions below getItemCount,
        // which is 0 for a null playlist.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A null or empty description removes its view, so the row leaves no blank line.
        holder.description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
        // INVISIBLE rather than GONE keeps the marker's space, so titles line up whether or not a
        // row is current.
        holder.marker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setActivated(current);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View marker;

        TrackViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            marker = row.findViewById(R.id.row_marker);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The adapter position includes pending list changes; it can be
            // RecyclerView.NO_POSITION (-1) while a row is being removed.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's entries are added before the track lookup, so they are offered even
            // when the position has no track.
            contextMenuListener.onCreateTrackContextMenu(menu, position);
            AudioItem item = playlist != null ? playlist.getItem(position) : null;
            if (item == null) {
                return;
            }
            // A row that is not current gets a single play entry in group 14; the current row gets
            // pause or play, then stop and restart.
            if (!playlist.isCurrentIndex(position)) {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            } else {
                // Example: the current row while playing gets groups 16, 17 and 18; paused or
                // stopped, it gets 15, 17 and 18.
                if (playlist.playerState == AudioService.PlayerState.Playing) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                } else {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
            // All four download entries are added together for cacheable items that are not live
            // streams, whether or not the track is already downloaded.
            if (item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }
}
