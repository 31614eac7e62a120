/*
 * Binds a Playlist to a RecyclerView: getItemCount and onBindViewHolder read the playlist the
 * adapter holds, and setPlaylist swaps it and redraws every row. Taps and long presses on a row go
 * to the two listeners with the row's position at that moment. Row style comes from the playlist's
 * current index and its playerState, which the adapter does not watch, so changes show only after
 * rows are bound again.
 */
package com.Miralix.AllSong;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * RecyclerView adapter showing the tracks of a playlist, one row per track. The current track is
 * shown in bold, and in the accent colour while it is playing.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    /** Listener for a tapped row. */
    public interface OnItemClickListener
    {
        /**
         * Called when a row is tapped.
         * @param index The index of the track, or RecyclerView.NO_POSITION.
         */
        void onTrackClick(int index);
    }

    /** Listener that fills the context menu of a long pressed row. */
    public interface OnItemContextMenuListener
    {
        /**
         * Called when the context menu of a row is built.
         * @param menu The context menu to fill.
         * @param index The index of the track, or RecyclerView.NO_POSITION.
         */
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    /** Holds the title view of a row. */
    static class ViewHolder extends RecyclerView.ViewHolder
    {
        /** Title of the track. */
        final TextView titleView;

        /** Text colours of the title as the layout set them. */
        final ColorStateList defaultColors;

        ViewHolder(View itemView)
        {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            // The layout's colours are kept so a recycled row that last showed the playing track
            // can be reset to them.
            defaultColors = titleView.getTextColors();
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener menuListener;
    private final int rowLayout;

    /** Colour of the title of the playing track. */
    private final int playingColor;

    /** Playlist shown; may be null. */
    private Playlist playlist;

    /**
     * Creates the adapter.
     * @param context The context of the list.
     * @param clickListener Called when a row is tapped.
     * @param menuListener Fills the context menu of a long pressed row.
     * @param playlist The playlist to show, or null.
     * @param rowLayout The layout of a row; it holds a TextView with id title.
     */
    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener menuListener, Playlist playlist, int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        // Resolved once from the theme's colorAccent; later theme changes are not picked up by
        // this adapter.
        this.playingColor = ThemeUtils.resolveAttrColor(context, R.attr.colorAccent);
    }

    /**
     * Shows another playlist.
     * @param playlist The playlist, or null.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Rebinds every row, so calling it again with the same list also redraws the current row
        // after its index or playerState changed.
        notifyDataSetChanged();
    }

    /**
     * Gets a track.
     * @param index The index of the track.
     * @return The AudioItem, or null when there is none at that index.
     */
    public Object getItem(int index)
    {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The listeners are set once per holder and ask for the position when the event fires, not
        // at bind time, so they follow rows that move; the position may be
        // RecyclerView.NO_POSITION.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));

        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });

        // A long press opens the context menu of the activity's window, so the activity's
        // onContextItemSelected gets the entries.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // Bound only for positions below getItemCount, which is 0 when playlist is null, so
        // playlist is not null here.
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item != null ? item.title : null);

        // The current row is bold whatever the state and takes the accent colour only while
        // playerState is Playing; every other row is reset to the default colours because holders
        // are reused.
        boolean current = position == playlist.getCurrentIndex();
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        if (current && (playlist.playerState == AudioService.PlaybackState.Playing))
            holder.titleView.setTextColor(playingColor);
        else
            holder.titleView.setTextColor(holder.defaultColors);
    }
}
