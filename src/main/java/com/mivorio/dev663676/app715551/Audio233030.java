/*
 * Adapts the Audio233024 screen to the 233030 playlist by overriding its hooks. The hooks supply
 * the screen id, title and row layout, the four track arrays, the static
 * Audio233030_PlaylistManager calls, and factories for the per-item track-info helpers. Every hook
 * is a one-line delegation, so the screen's behaviour comes from Audio233024 and the manager, and
 * this class only picks which resources and which manager are used.
 */
package com.mivorio.dev663676.app715551;

import android.content.Intent;

/**
 * The Audio233030 screen: Audio233024's screen on its own playlist, manager, resources and track-info
 * helpers, given through Audio233024's hooks.
 */
public class Audio233030 extends Audio233024 {
    @Override protected String screenId() { return "233030"; }
    @Override protected int titleRes() { return R.string.Audio233030_activity_title; }
    @Override protected int rowLayoutRes() { return R.layout.audio_list_row_audio233030; }
    @Override protected int filesRes() { return R.array.Audio233030_track_files; }
    @Override protected int titlesRes() { return R.array.Audio233030_track_titles; }
    @Override protected int descriptionsRes() { return R.array.Audio233030_track_descriptions; }
    @Override protected int typesRes() { return R.array.Audio233030_track_types; }
    /**
     * managerClass, managerPrefix, managerLoadIntent and the playlist and status hooks below must
     * all name the same manager, or the screen would mix two managers' playlists.
     */
    @Override protected Class<?> managerClass() { return Audio233030_PlaylistManager.class; }
    @Override protected String managerPrefix() { return Audio233030_PlaylistManager.getActionPrefix(); }
    @Override protected Intent managerLoadIntent(String file) { return Audio233030_PlaylistManager.createLoadIntent(this, file); }
    @Override protected Playlist managerPlaylist() { return Audio233030_PlaylistManager.getCurrentPlaylist(); }
    @Override protected void setManagerPlaylist(Playlist list) { Audio233030_PlaylistManager.setCurrentPlaylist(list); }
    @Override protected PlaylistStatus playlistStatus() { return Audio233030_PlaylistManager.getStatus(this); }
    /**
     * The loading hook maps to isLoadingOrExpanding and the saving hook maps to
     * isSavingOrExpanding, so keep these names paired when changing a hook.
     */
    @Override protected boolean isPlaylistLoading() { return Audio233030_PlaylistManager.isLoadingOrExpanding(this); }
    @Override protected boolean isPlaylistExpanding() { return Audio233030_PlaylistManager.isExpanding(this); }
    @Override protected boolean isPlaylistSaving() { return Audio233030_PlaylistManager.isSavingOrExpanding(this); }
    /**
     * Each call builds a new helper bound to this screen and the item passed in, so a lookup's
     * result stays tied to the item it was started for.
     */
    @Override protected ItemCallback streamInfoCallback(AudioItem item) { return new Audio233030ResultListener(this, item); }
    @Override protected TrackInfoCallback trackInfoCallback(AudioItem item) { return new Audio233030TrackInfoCallback(this, item); }
    @Override protected Runnable trackInfoFallback(AudioItem item) { return new Audio233030LoadRunnable(this, item); }
    @Override protected Runnable trackInfoError() { return new Audio233030ErrorRunnable(this); }
}
