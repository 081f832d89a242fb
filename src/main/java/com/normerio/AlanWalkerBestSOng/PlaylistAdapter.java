/*
 * Binds each position of a Playlist to a row showing the title, the description and one status
 * line. The current row shows the player state while the player is not stopped; other rows show
 * the track's download status from AudioCacheService's shared cache map. Row clicks and
 * context-menu requests go to the two listeners with the holder's adapter position, and
 * setPlaylist swaps the list and redraws every row.
 */
package com.normerio.AlanWalkerBestSOng;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows: title and description, and on the current row the player
 * state. A row click and a row's context menu go to the screen's listeners with the row position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives a click on a row.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the context menu of a long-pressed row.
     */
    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null; getItemCount then reports 0, so onBindViewHolder is never called without a
     * list.
     */
    private Playlist playlist;

    /**
     * The playlist may be null, which shows no rows.
     */
    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Returns the track at the position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    /**
     * Shows another playlist (or none).
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since any position may now hold a different track or status.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // playlist is non-null here, because rows are bound only while getItemCount is positive.
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        // The current row shows the player state, unless the player is stopped. Other rows show
        // their download, queued, running or done, in the cache file that both screens select. A
        // downloaded file reads as done whatever status its last download left.
        boolean showState = position == playlist.getCurrentIndex()
                && playlist.playerState != AudioService.State.Stopped;
        // The map may not exist yet; every row then reads NONE and shows no status.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        CacheItem.CacheItemStatus status = cache != null ? cache.getStatus(item.uri) : CacheItem.CacheItemStatus.NONE;
        // Example: a downloaded file whose stored status is NONE shows as downloaded, while a file
        // queued or downloading again keeps that status.
        if (status != CacheItem.CacheItemStatus.QUEUED && status != CacheItem.CacheItemStatus.DOWNLOADING
                && cache != null && cache.isDownloaded(item.uri)) {
            status = CacheItem.CacheItemStatus.DOWNLOADED;
        }
        // STATE_TEXT is indexed by playerState's ordinal, so its entries must match State's
        // declaration order one for one.
        int text = showState ? STATE_TEXT[playlist.playerState.ordinal()] : statusText(status);
        // A zero resource id means no text: the view is hidden with GONE, so the row takes no
        // space for it.
        holder.stateView.setText(text != 0 ? inflater.getContext().getString(text) : "");
        holder.stateView.setVisibility(text != 0 ? View.VISIBLE : View.GONE);
    }

    /** The texts of the player states, in State's order; a stopped player shows none. */
    private static final int[] STATE_TEXT = {R.string.state_preparing, R.string.state_playing, R.string.state_paused, 0};

    /** The text of a row's cache status, or 0 when the row shows none. */
    private static int statusText(CacheItem.CacheItemStatus status) {
        switch (status) {
            case QUEUED:
                return R.string.status_queued;
            case DOWNLOADING:
                return R.string.status_downloading;
            case DOWNLOADED:
                return R.string.status_downloaded;
            default:
                return 0;
        }
    }

    /**
     * One row's views; it passes clicks and context menus on with its current position.
     */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView, descriptionView, stateView;

        RowHolder(View row) {
            super(row);
            titleView = (TextView) row.findViewById(R.id.track_title);
            descriptionView = (TextView) row.findViewById(R.id.track_description);
            stateView = (TextView) row.findViewById(R.id.track_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while layout changes are
            // pending; the listener then receives -1, for which getItem returns null.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Uses the same position rule as onClick, and the listener adds the menu items for
            // that row.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
