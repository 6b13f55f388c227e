/*
 * Binds a Playlist to RecyclerView rows. Each row's text is the item's title, or its URL when the
 * title is null or empty. The row at the playlist's current index is drawn bold, activated and
 * tinted. Taps and long presses are not handled here: they go, with the row's adapter position, to
 * the two listeners given at construction. setPlaylist swaps the data and redraws every row, and a
 * null playlist shows no rows.
 */
package com.weldania.lgucirebonanofln;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title, the current track marked. A tap plays the
 * row; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    /**
     * Receives the adapter position of the tapped row.
     */
    public interface OnItemClickListener
    {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder
    {
        final TextView title;

        RowHolder(View itemView)
        {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
        }
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * May be null; getItemCount and getItem then report an empty list instead of failing.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in size, content and current index.
        notifyDataSetChanged();
    }

    public Object getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Listeners are attached once per holder here rather than on each bind, so a recycled row
        // never gathers a second listener.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(R.layout.audio_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The position is read at tap time rather than captured at bind time, so it stays
                // right after rows above it are inserted or removed.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        String title = item.title != null && item.title.length() > 0 ? item.title : item.url;
        // Only one row can match the current index. The font, activated state and background below
        // are set on both branches because a recycled holder keeps the styling of the row it
        // showed before.
        boolean current = position == playlist.getCurrentIndex();
        holder.title.setText(title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);
        // Colour 0 is fully transparent, which clears the tint a recycled current row would
        // otherwise keep.
        holder.itemView.setBackgroundColor(current ? context.getResources().getColor(R.color.row_current) : 0);
    }
}
