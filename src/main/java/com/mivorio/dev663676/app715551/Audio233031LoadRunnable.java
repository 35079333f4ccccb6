/*
 * Fallback for an Audio233031 item without lookup data: closes dialog 3, stops blinking and saves
 * playback state before the track-info fields change.
 */
package com.mivorio.dev663676.app715551;

/**
 * Shows dialog 2 with only the title and description of the item; the other fields are blanked.
 */
final class Audio233031LoadRunnable implements Runnable {
    final Audio233031 outer;
    final AudioItem item;

    Audio233031LoadRunnable(Audio233031 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        this.outer.stopBlinking();
        this.outer.savePlaybackState();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        this.outer.refreshAdapter();
        // Every field and the flag are set before showDialog(2) is called.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
