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
    public final void onTrackInfoLoaded(final TrackInfo result) {
        owner.removeDialog(3);
        // Clearing first keeps values from an earlier item off the screen.
        owner.clearTrackInfo();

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
        // Every field is assigned before the views and dialog are refreshed.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoDialog();
        owner.showDialog(2);
    }
}
