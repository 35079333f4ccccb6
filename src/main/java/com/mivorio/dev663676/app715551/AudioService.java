package com.mivorio.dev663676.app715551;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. For now it holds only the hooks the playlist managers call on their worker
 * threads after a load and after an expand; the player part is written with the player.
 */
public class AudioService extends Service {
    /** The playlist a manager loaded last, for the service to adopt when it runs. */
    static volatile Playlist loadedPlaylist;

    /** A manager loaded this playlist from its saved file. */
    static void playlistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A manager expanded a new playlist from this template, so a loaded playlist with the
     * template's id is out of date.
     */
    static void playlistExpanded(Playlist template) {
        Playlist loaded = loadedPlaylist;
        if (loaded != null && loaded.matches(template)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
