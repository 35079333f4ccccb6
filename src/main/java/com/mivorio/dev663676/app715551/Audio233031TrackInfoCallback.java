/*
 * Handles track info for one item: it closes dialog 3, stops the blinking, and fills the outer
 * screen's track-info fields, leaving artist, album and year empty when no info arrives. It then
 * refreshes the adapter, saves the playback state and opens dialog 2.
 */
package com.mivorio.dev663676.app715551;

final class Audio233031TrackInfoCallback implements TrackInfoCallback {
    final Audio233031 outer;
    final AudioItem item;

    Audio233031TrackInfoCallback(Audio233031 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        this.outer.stopBlinking();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        this.outer.refreshAdapter();
        outer.showingTrackInfo = true;
        this.outer.savePlaybackState();
        outer.showDialog(2);
    }
}
