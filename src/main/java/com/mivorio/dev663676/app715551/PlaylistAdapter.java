package com.mivorio.dev663676.app715551;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each shows the track's title and description, a marker on the
 * track the player holds (the playlist's current track while its player state is not Stopped) and
 * the track's offline-cache state. A tap plays the row; a long press opens its context menu with
 * the cache and playback entries that fit the row, then the screen's own entries.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /** The screens share this cache file, so its map holds every row's record. */
    private static final String CACHE_FILE = "audio_cache.dat";

    public interface ItemClickListener {
        void onPlaylistItemClick(int position);
    }

    public interface ContextMenuListener {
        void onPlaylistItemMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder row, int position) {
        AudioItem item = getItem(position);
        CacheItem record = cacheRecord(item);
        row.title.setText(item == null ? null : item.title);
        row.description.setText(item == null ? null : item.description);
        row.marker.setVisibility(isCurrent(position) ? View.VISIBLE : View.INVISIBLE);
        int state = 0;
        if (record.state == CacheItem.CacheState.QUEUED) {
            state = R.string.cache_state_queued;
        } else if (record.state == CacheItem.CacheState.DOWNLOADING) {
            state = R.string.status_downloading;
        } else if (record.keepCached) {
            state = R.string.cache_state_saved;
        }
        row.cacheState.setText(state == 0 ? "" : context.getString(state));
    }

    /** The row's track is the one the player holds, playing, paused or being prepared. */
    private boolean isCurrent(int position) {
        return playlist != null && playlist.isCurrentIndex(position)
                && playlist.playerState != AudioService.PlaybackState.Stopped;
    }

    private static CacheItem cacheRecord(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        return cache == null || item == null || item.uri == null ? CacheItem.empty() : cache.getItem(item.uri);
    }

    /** Adds the cache entries (11-13, 19) and playback entries (14-18) that fit the row's state. */
    private void addRowEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        CacheItem record = cacheRecord(item);
        boolean busy = record.state == CacheItem.CacheState.QUEUED || record.state == CacheItem.CacheState.DOWNLOADING;
        boolean current = isCurrent(position);
        boolean playing = current && playlist.playerState != AudioService.PlaybackState.Paused;
        if (busy) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (item.isCacheable() && !record.keepCached) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_cache);
        }
        if (playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else if (record.keepCached) {
            menu.add(15, position, 0, R.string.audio_context_menu_play_cached);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (current) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (current || record.progress > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset);
        }
        if (record.keepCached && !busy) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
        }
    }

    /** One row's views; it hands taps and long presses on to the listeners with the row's position. */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View marker;
        final TextView cacheState;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            marker = view.findViewById(R.id.playing_marker);
            cacheState = (TextView) view.findViewById(R.id.cache_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onPlaylistItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            addRowEntries(menu, getAdapterPosition());
            menuListener.onPlaylistItemMenu(menu, getAdapterPosition());
        }
    }
}
