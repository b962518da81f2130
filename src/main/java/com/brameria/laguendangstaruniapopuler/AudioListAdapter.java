/*
 * Binds a Playlist to RecyclerView rows, one row per track, and shows an icon on the row at the
 * playlist's current index. setPlaylist swaps the list and redraws every row, and getItemCount
 * treats a null playlist as empty. Each holder's listeners are set once, when the holder is
 * created. They look up the row's position only when the row is tapped, so recycled holders report
 * the row they show now.
 */
package com.brameria.laguendangstaruniapopuler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist, from the screen's row layout: an icon that marks the current track and
 * the title. A tap goes to the ClickListener and each row's context menu to the
 * ContextMenuCreator, with the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuCreator {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final View icon;
        final TextView title;

        RowHolder(View row) {
            super(row);
            icon = row.findViewById(R.id.icon);
            title = (TextView) row.findViewById(R.id.title);
        }
    }

    private final LayoutInflater inflater;
    private final ClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayoutId;
    private Playlist playlist;

    public AudioListAdapter(Context context, ClickListener clickListener,
                            ContextMenuCreator menuCreator, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The item at a position, or null where there is none. */
    public AudioItem getItem(int position) {
        // Guards against a row position that is stale or -1, returning null instead of failing on
        // a bad index.
        return (playlist != null && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at tap time. It is RecyclerView.NO_POSITION (-1)
                // while the row is being removed, and that value is passed on unchanged.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                menuCreator.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The playlist is non-null here, because getItemCount returns 0 without one and then no
        // rows are bound.
        holder.title.setText(playlist.getItem(position).title);
        // INVISIBLE keeps the icon's space, so titles stay aligned whether or not the row is
        // current. The icon changes only when the row is bound again.
        holder.icon.setVisibility(position == playlist.getCurrentIndex() ? View.VISIBLE : View.INVISIBLE);
    }
}
