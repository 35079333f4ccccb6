package com.mivorio.dev663676.app715551;

/**
 * Fills the owner's track-info fields for one item and shows the result.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio233033 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio233033 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo result) {
        owner.removeDialog(3);
        // The elapsed time stops blinking before the results are shown.
        owner.stopBlinking();

        owner.trackInfoTitle = item.title;
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Every field is assigned before the list is redrawn and its position saved.
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.savePlaylistPosition();
        owner.showDialog(2);
    }
}
